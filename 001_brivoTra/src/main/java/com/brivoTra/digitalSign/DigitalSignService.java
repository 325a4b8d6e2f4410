/*
 * Declares the digital-signing operations. They cover saving and loading sign documents and their
 * users, storing and querying field positions, and creating and completing signing sessions. They
 * also cover mailing, producing signed file bytes and signature images, and converting Vo request
 * objects into entities.
 */
package com.brivoTra.digitalSign;

import com.brivoTra.exception.DVException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface DigitalSignService {

	DigitalSign saveDigiSign(DigitalSign digiSign);

	DigitalSign getDigiSign(String docId);

	List<DigitalSignUser> getUser(String orgId);

	/**
	 * One approve flag applies to the whole batch of positions, and callers must handle
	 * IOException.
	 */
	List<DigitalSignFields> saveDigiSignPositions(List<DigitalSignFields> digiSign,boolean approve) throws IOException;

	List<DigitalSignFields> getPositionBySignId(String signId);

	List<DigitalSignFields> getPositionById(String signId,String userId);

	/**
	 * Builds a session from a document id and may fail with DVException or IOException, which
	 * callers must handle or rethrow.
	 */
	DigiSignSession saveSessionDetails(String digiSignOverviewDocId) throws DVException, IOException;

	Boolean processMail(DigiSignSession digiSignSession) throws IOException;

	byte[] saveSignedFile(List<DigitalSignFields> digiSignOverview, String docId, List<MultipartFile> Mfile, String authToken, DigitalSign digiSignDocument);

	DigiSignSession getDigiSignSession(String template_Token);

	DigiSignSession completeDigiSignSession(DigiSignSession session, List<MultipartFile> files) throws IOException;

	DigitalSignUser addDigiSignUser(DigitalSignUser digiSignUser);

	List<byte[]> generateSignatureImage(String name);

	 List<byte[]>  generateSignWithFontName(String Sigtxt, String signatureText);

	Map<String, String> getSignedDetails(String SessionId);

	void sendMailWithAttachment(byte[] body, String mailId, String subject, String arrayName, String fileName,String html);
	
	/**
	 * The three adaptors each map a Vo into its matching entity type.
	 */
	public DigiSignSession DigiSignSessionAdaptor(DigiSignSessionVo digiSignSessionVo);
	public DigitalSign DigitalSignAdaptor(DigitalSignVo digitalSignVo);
	public DigitalSignUser DigitalSignUserAdaptor(DigitalSignUserVo digitalSignUserVo);
}
