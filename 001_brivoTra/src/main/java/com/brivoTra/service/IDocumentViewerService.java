/*
 * Declares the document viewer operations: reading documents and their Excel, CSV, image and
 * message content, downloads, annotations, drawings and comments, sessions, uploads, mail, merged
 * previews and audit logs. Most read operations take a session id together with a position inside
 * that session, while a few work from a document id instead. Several methods receive the servlet
 * response as well as returning bytes. uploadFile carries its options as a long positional
 * parameter list.
 */
package com.brivoTra.service;

import com.brivoTra.dto.DownloadFileResult;
import com.brivoTra.exception.DVException;
import com.brivoTra.models.AuditLog;
import com.brivoTra.models.CommentsVo;
import com.brivoTra.models.DocumentDrawings;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentSessionVo;
import com.brivoTra.models.DocumentUploadRequestVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ExcelAndCsvAndImageDataVo;
import com.brivoTra.models.ExcelSheetDetailsVo;
import com.brivoTra.models.MailRequest;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.SearchAuditLogsVo;
import com.brivoTra.models.SessionCreateRequest;
import com.lowagie.text.DocumentException;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface IDocumentViewerService {

	/**
	 * pageno and searchterm are passed alongside the session and position, and the servlet
	 * response is handed in as well as bytes being returned.
	 */
	public byte[] getDocumentData(String sessionId, Integer position, HttpServletResponse response, Integer pageno,
			String searchterm) throws DVException, IOException;

	public byte[] getDigiSignDocumentData(String sessionId, Integer position, HttpServletResponse response,
			Integer pageno, String searchterm) throws DVException, IOException;

	public ExcelAndCsvAndImageDataVo getExcelDocumentData(String sessionId, Integer position) throws DVException;

	public ExcelAndCsvAndImageDataVo getCSVDocumentData(String sessionId, Integer position) throws DVException;

	public List<DocumentSessionVo> getSession(String sessionId) throws DVException;

	/**
	 * Declares checked crypto, zip and IO exceptions, so every caller must handle or rethrow each
	 * of them.
	 */
	public DownloadFileResult downloadFile(String sessionId, Integer position, HttpServletResponse response)
			throws DVException, IOException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, BadPaddingException, InvalidKeyException;

	public byte[] downloadOrgFile(String sessionId, Integer position, HttpServletResponse response)
			throws DVException, FileNotFoundException;

	public GridFSDBFile getData(String sessionId, Integer position) throws DVException;

	public ExcelAndCsvAndImageDataVo getImageData(String sessionId, Integer position) throws DVException;

	public boolean sendEmail(MailRequest request) throws DVException, IOException;

	public void saveAnnotedpdf(MultipartFile annotedPdfFile, String sessionId, Integer position) throws DVException;

	public void saveDrawings(String data, String documentSessionId, Integer position) throws DVException;

	void saveAuditLog(AuditLog auditLog);

	/**
	 * Takes a digiSign flag, like getCommentHistory, alongside the session id and position.
	 */
	DocumentDrawings loadDrawings(String documentSessionId, Integer position, Boolean digiSign) throws DVException, IOException;

	/**
	 * Takes an explicit expiry time; createDocumentSessionDown below takes only the request.
	 */
	public DocumentSessionResponse createDocumentSessionId(SessionCreateRequest request, LocalDateTime expiryDate)
			throws DVException;
	
	public DocumentSessionResponse createDocumentSessionDown(SessionCreateRequest request)
			throws DVException;

	/**
	 * The parameters are positional. AppendDocumentService passes the list, the account id and
	 * name as urId and urName, the unique reference as qrCode and isRevision as true, with every
	 * other argument null or false. Reordering them means updating every caller.
	 */
	DocumentUploadResponse uploadFile(List<MultipartFile> files, String groupName, String subGroupName, List<String> tags,
			String groupId, String urId, String urName, String subGroupId, String linkId,
			String expiryDate, String documentType, String barcodeTemplateId, String ocrTemplateId, String qrCode,
			boolean isRevision, String fileRefId, boolean fileConverted, String subGroupId_1, String subGroupId_2,
			String subGroupName_1, String subGroupName_2, String subGroupId_3, String subGroupId_4, String subGroupName_3, String subGroupName_4,
			boolean signDoc, boolean isUploadByTemplate, boolean isBulkUpload, String convertedFileName)
			throws DVException;

	byte[] downloadFileByDocumentId(String documentId, HttpServletResponse response) throws DVException;

	public MsgFileData getMsgFileData(String sessionId, Integer position) throws DVException;

	public ExcelSheetDetailsVo getDocumentExcelFileSheets(String sessionId, Integer position) throws DVException;

	public byte[] getDocExlFileSheets(String sessionId, Integer position) throws DVException;

	public byte[] getDocumentExcelFile(String sessionId, Integer position, String uniqueId) throws DVException;

	public List<CommentsVo> getCommentHistory(String documentid, Integer position, Boolean digiSign);

	DocumentDrawings getSelectedDrawings(String selectedId) throws DVException;

	List<CommentsVo> getCommentHistoryByDocId(String documentId);

	/**
	 * Takes several uploads, returns bytes, and may throw the PDF library's DocumentException.
	 */
	public byte[] mergeAndPreview(List<MultipartFile> files) throws IOException, DocumentException;

	/**
	 * skip and limit page the results; getAllDoucmentLogsCount takes the same arguments for the
	 * matching count.
	 */
	List<AuditLog> getAllDoucmentLogs(int skip, int limit, String columnName, String condition, SearchAuditLogsVo searchAuditLogsVo);

	Integer getAllDoucmentLogsCount(int skip, int limit, String columnName, String condition, SearchAuditLogsVo searchAuditLogsVo);

	void getLoggedUserDocumentLogs(int skip, int limit2, SearchAuditLogsVo searchAuditLogsVo);

	void upDateFolderName(String documentId, String folderName, String applicationId);

	DocumentUploadResponse uploadDoc(DocumentUploadRequestVo vo) throws DVException;

	/**
	 * Returns a wildcard ResponseEntity, so the body type is decided by the implementation.
	 */
	ResponseEntity<?> getFileContent(String sessionId) throws DVException,IOException;
}
