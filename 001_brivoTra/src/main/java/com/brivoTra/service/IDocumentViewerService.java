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

	public byte[] getDocumentData(String documentId, Integer version, HttpServletResponse response, Integer reviewerId,
			String urlard) throws DVException, IOException;

	public byte[] getDigiSignDocumentData(String documentId, Integer version, HttpServletResponse response,
			Integer reviewerId, String urlard) throws DVException, IOException;

	public ExcelAndCsvAndImageDataVo getExcelDocumentData(String documentId, Integer version) throws DVException;

	public ExcelAndCsvAndImageDataVo getCSVDocumentData(String documentId, Integer version) throws DVException;

	public List<DocumentSessionVo> getSession(String documentId) throws DVException;

	public DownloadFileResult downloadFile(String documentId, Integer version, HttpServletResponse response)
			throws DVException, IOException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, BadPaddingException, InvalidKeyException;

	public byte[] downloadOrgFile(String documentId, Integer version, HttpServletResponse response)
			throws DVException, FileNotFoundException;

	public GridFSDBFile getData(String documentId, Integer version) throws DVException;

	public ExcelAndCsvAndImageDataVo getImageData(String documentId, Integer version) throws DVException;

	public boolean sendEmail(MailRequest mailRequest) throws DVException, IOException;

	public void saveAnnotedpdf(MultipartFile file, String documentId, Integer version) throws DVException;

	public void saveDrawings(String drawings, String documentId, Integer version) throws DVException;

	void saveAuditLog(AuditLog auditLog);

	DocumentDrawings loadDrawings(String documentId, Integer version, Boolean getDeleted) throws DVException, IOException;

	public DocumentSessionResponse createDocumentSessionId(SessionCreateRequest request, LocalDateTime localDateTime)
			throws DVException;
	
	public DocumentSessionResponse createDocumentSessionDown(SessionCreateRequest request)
			throws DVException;

	DocumentUploadResponse uploadFile(List<MultipartFile> files, String fileName, String location, List<String> tags,
			String description, String userAccountId, String accountName, String barcodeString, String sender,
			String targetDeptCode, String targetDeptId, String inwardedBy, String addressTo, String opsDocumentId,
			boolean isNewVersion, String versionNote, boolean compress, String folderId, String folderName,
			String fromAddress, String refDocNo, String outDocDate, String facilityId, String city, String state,
			boolean isManualRefNumber, boolean isFlatten, boolean convert, String email)
			throws DVException;

	byte[] downloadFileByDocumentId(String documentId, HttpServletResponse response) throws DVException;

	public MsgFileData getMsgFileData(String documentId, Integer version) throws DVException;

	public ExcelSheetDetailsVo getDocumentExcelFileSheets(String documentId, Integer version) throws DVException;

	public byte[] getDocExlFileSheets(String documentId, Integer version) throws DVException;

	public byte[] getDocumentExcelFile(String documentId, Integer version, String sheetName) throws DVException;

	public List<CommentsVo> getCommentHistory(String documentUniqueReference, Integer versionNumber, Boolean replies);

	DocumentDrawings getSelectedDrawings(String documentId) throws DVException;

	List<CommentsVo> getCommentHistoryByDocId(String documentId);

	public byte[] mergeAndPreview(List<MultipartFile> images) throws IOException, DocumentException;

	List<AuditLog> getAllDoucmentLogs(int pageNo, int pageSize, String sortByKey, String sortingOrder, SearchAuditLogsVo search);

	Integer getAllDoucmentLogsCount(int pageNo, int pageSize, String sortByKey, String sortingOrder, SearchAuditLogsVo search);

	void getLoggedUserDocumentLogs(int pageNo, int pageSize, SearchAuditLogsVo search);

	void upDateFolderName(String folderId, String updatedFolderName, String oldFolderName);

	DocumentUploadResponse uploadDoc(DocumentUploadRequestVo requestVo) throws DVException;

	ResponseEntity<?> getFileContent(String documentId) throws DVException,IOException;
}
