/*
 * Exposes the document viewer's HTTP API under /document as thin Spring REST handlers that hand
 * nearly every request to IDocumentViewerService, token creation to ITokenGenerationService, and
 * audio or video streaming to MultipartFileSender. Most viewer endpoints identify a file by a
 * documentSessionId plus an integer position, so a session from createDocumentSession or
 * createDocumentSessionDown comes before the preview, download, drawing and streaming calls. Where
 * the service returns raw bytes, the handler writes them straight to the servlet output stream.
 * Unexpected exceptions are logged and rethrown as DVException with an ErrorCodes value, and
 * several handlers pass DVException through unchanged.
 */
package com.brivoTra.controller;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dto.DownloadFileResult;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.models.AccessToken;
import com.brivoTra.models.AuditLog;
import com.brivoTra.models.CommentsVo;
import com.brivoTra.models.DocumentDrawings;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentSessionVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ExcelAndCsvAndImageDataVo;
import com.brivoTra.models.ExcelSheetDetailsVo;
import com.brivoTra.models.MailRequest;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.SearchAuditLogsVo;
import com.brivoTra.models.SessionCreateRequest;
import com.brivoTra.service.IDocumentViewerService;
import com.brivoTra.service.ITokenGenerationService;
import com.brivoTra.videoStreamer.MultipartFileSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/document")
public class DocumentViewerController {

	/**
	 * Static logger shared by all handlers; it is used only for diagnostics and never changes a
	 * response.
	 */
	private static Logger logger = LoggerFactory.getLogger(DocumentViewerController.class);
	/**
	 * Main collaborator, injected by Spring; almost every endpoint below is a pass-through to it.
	 */
	@Autowired
	private IDocumentViewerService iDocumentViewerService;
	@Autowired
	private EnvironmentProperties environmentProperties;
	/**
	 * Used only by createTokenForAccount.
	 */
	@Autowired
	private ITokenGenerationService iTokenGenerationService;
	/**
	 * Used by the audio and video streaming endpoints and by checkMutipartFileAvailable.
	 */
	@Autowired
	private MultipartFileSender multipartFileSender;

	
	/**
	 * Returns whatever AccessToken the token service builds for the given name; any DVException
	 * reaches the caller unchanged.
	 */
	@GetMapping("/createToken")
	public AccessToken createTokenForAccount(@RequestParam("name") String name) throws DVException {
		return iTokenGenerationService.generateToken(name);
	}

	/**
	 * The group name arrives under the request parameter "R", not "groupName", so clients must
	 * send that key; every parameter except files is optional and may be null.
	 */
	@PostMapping("/uploadFile")
	public ResponseEntity<DocumentUploadResponse> uploadFile(@RequestParam(value = "files") List<MultipartFile> files,
			@RequestParam(value = "R", required = false) String groupName,
			@RequestParam(value = "subGroupName", required = false) String subGroupName,
			@RequestParam(value = "tags", required = false) List<String> tags,
			@RequestParam(value = "linkId", required = false) String linkId,
			@RequestParam(value = "expiryDate", required = false) String expiryDate,
			@RequestParam(value = "documentType", required = false) String documentType,
			@RequestParam(value = "qrTemplateId", required = false) String qrTemplateId,
			@RequestParam(value = "ocrTemplateId", required = false) String ocrTemplateId,
			@RequestParam(value = "qrCode", required = false) String qrCode,
			@RequestParam(value = "isRevision", required = false) Boolean isRevision,
			@RequestParam(value = "fileRefId", required = false) String fileRefId) throws DVException {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Access-Control-Allow-Origin", "*");
		logger.info("********** Link Id : {}", linkId);
		// Arguments are positional, so their order must match the service signature exactly; the
		// nulls and false flags fill service parameters this endpoint does not expose.
		DocumentUploadResponse response = iDocumentViewerService.uploadFile(files, groupName, subGroupName, tags, null,
				null, null, null, linkId, expiryDate, documentType, null, ocrTemplateId, qrCode, isRevision, fileRefId,
				false, null, null, null, null, null, null, null, null, false, false, false, null);
		return new ResponseEntity<DocumentUploadResponse>(response, headers, HttpStatus.OK);
	}

	/**
	 * Writes the merged bytes from the service as the raw response body.
	 */
	@PostMapping("/scanpreview")
	public void scanPreview(@RequestParam("files") List<MultipartFile> files, HttpServletResponse response)
			throws DVException {
		// Catching Exception also catches DVException from the service, so any failure, including
		// a failed write, is reported as UNABLE_TO_MERGE.
		try {
			byte[] fileBytes = iDocumentViewerService.mergeAndPreview(files);
			try (OutputStream os = new BufferedOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.UNABLE_TO_MERGE);
		}
	}

	@PostMapping("/createDocumentSession")
	public DocumentSessionResponse createDocumentSession(@RequestBody SessionCreateRequest sessionCreateRequest)
			throws DVException {
		// The second argument is null here, so only the request body decides how the session is
		// created.
		return iDocumentViewerService.createDocumentSessionId(sessionCreateRequest, null);
	}
	
	@PostMapping("/createDocumentSessionDown")
	public DocumentSessionResponse createDocumentSessionDown(@RequestBody SessionCreateRequest sessionCreateRequest)
			throws DVException {
		// Same request shape as createDocumentSession but handled by a separate service method.
		return iDocumentViewerService.createDocumentSessionDown(sessionCreateRequest);
	}

	@GetMapping("/getSession")
	public List<DocumentSessionVo> getSession(@RequestParam("documentSessionId") String documentSessionId)
			throws DVException {
		// Returns the service's list unchanged; an unknown id yields whatever the service returns
		// or throws.
		List<DocumentSessionVo> res=iDocumentViewerService.getSession(documentSessionId);
		return res;
	}

	/**
	 * Builds a named attachment from the service result, deriving the content type and a missing
	 * extension from the file bytes rather than from the stored name.
	 */
	@GetMapping("/downloadDocument")
	public void downloadDocument(@RequestParam("documentSessionId") String documentSessionId,
			HttpServletResponse response, @RequestParam("position") Integer position) throws DVException {

		try {
			// Get file data from service
			DownloadFileResult result = iDocumentViewerService.downloadFile(documentSessionId, position, response);

			byte[] fileData = result.getFileData();
			String fileName = result.getFileName();

			// Detect the MIME type based on file data
			Tika tika = new Tika();
			// Detection looks at the content, not the name, so bytes starting with a PDF signature
			// give application/pdf even if the stored name has no extension.
			String mimeType = tika.detect(fileData);

			// Fall back to a generic binary type if detection gives nothing
			if (mimeType == null || mimeType.isEmpty()) {
				mimeType = "application/octet-stream";
			}

			// Try to get extension from Tika's MimeTypes mapping
			String extension = "";
			try {
				// forName throws for a type string the registry cannot parse, and getExtension
				// returns the first known extension including its dot, or an empty string when the
				// type lists none.
				extension = MimeTypes.getDefaultMimeTypes().forName(mimeType).getExtension();
			} catch (Exception e) {
				// fallback
				extension = "";
			}

			// Append extension if fileName does not already end with the extension
			if (!extension.isEmpty() && !fileName.toLowerCase().endsWith(extension.toLowerCase())) {
				fileName += extension;
			}

			// Set response headers
			response.setContentType(mimeType);
			// The length is taken from the byte array, so it matches exactly what is written
			// below.
			response.setContentLength(fileData.length);

			// Encode filename for Content-Disposition
			String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString()).replace("+",
					"%20");
			String contentDisposition = String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s",
					encodedFileName, encodedFileName);
			response.setHeader("Content-Disposition", contentDisposition);

			// Write file data to output stream
			try (OutputStream os = response.getOutputStream()) {
				os.write(fileData);
				os.flush();
			}

		} catch (DVException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error downloading file: {}", e.getMessage(), e);
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}

	/**
	 * Like downloadDocument but fetched through downloadOrgFile, and it sets no headers here; the
	 * raw bytes are written, and any headers come from the service, which also receives the
	 * response.
	 */
	@GetMapping("/downloadOrgDocument")
	public void downloadOrgDocument(@RequestParam("documentSessionId") String documentSessionId, HttpServletRequest request,
			HttpServletResponse response, @RequestParam("position") Integer position) throws DVException {
		try {
			byte[] fileBytes = iDocumentViewerService.downloadOrgFile(documentSessionId, position, response);
			try (DataOutputStream os = new DataOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}
		} catch (DVException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}
	
	/**
	 * Looks the file up by document id instead of session and position; the catch of Exception
	 * also wraps DVException from the service, so every failure becomes RETRIVE_FILE_ERROR.
	 */
	@GetMapping("/downloadDocumentByDocumentId")
	public void downloadDocumentByDocumentId(@RequestParam("documentId") String documentId,
			HttpServletResponse response) throws DVException {
		try {
			byte[] fileBytes = iDocumentViewerService.downloadFileByDocumentId(documentId, response);
			try (DataOutputStream os = new DataOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}
	
	/**
	 * Same fetch and write as downloadDocumentByDocumentId; the client gets the bytes through the
	 * output stream, not through the declared byte[] return value.
	 */
	@GetMapping("/getADocumentByDocumentId")
	public byte[] getADocumentByDocumentId(@RequestParam("documentId") String documentId,
			HttpServletResponse response) throws DVException {
		byte[]fileBytes =null;
		try {
			fileBytes = iDocumentViewerService.downloadFileByDocumentId(documentId, response);
			try (DataOutputStream os = new DataOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
		return null;
	}

	/**
	 * pageno and searchterm are optional and passed to the service as they are, possibly null.
	 */
	@GetMapping("/previewDocument")
	public void previewDocument(@RequestParam("documentSessionId") String documentSessionId, HttpServletRequest request,
			HttpServletResponse response, @RequestParam("position") Integer position,
			@RequestParam(value = "pageno", required = false) Integer pageno,
			@RequestParam(value = "searchterm", required = false) String searchterm) throws DVException {

		// Wall-clock timestamps split the logged duration into service retrieval and response
		// writing.
		long startTime = System.currentTimeMillis();

		try {
			byte[] fileBytes = iDocumentViewerService.getDocumentData(documentSessionId, position, response, pageno,
					searchterm);

			long timeAfterRetrival = System.currentTimeMillis();

			// The conversion path is joined by plain string concatenation, so it must end with a
			// separator for highlight.pdf to be looked up inside that directory.
			File targetFile = new File(environmentProperties.getConvertionPath() + "highlight.pdf");
			// The file is removed only after getDocumentData has returned its bytes in memory, and
			// a failed delete is only logged, so the preview is still sent.
			if (targetFile.exists()) {
				boolean isDeleted = targetFile.delete();
				if (isDeleted) {
					logger.info("Successfully deleted file: {}", targetFile.getName());
				} else {
					logger.error("Failed to delete file: {}", targetFile.getName());
				}
			}

			// The buffered stream is flushed and closed by try-with-resources, which completes the
			// response body.
			try (OutputStream os = new BufferedOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}

			// endTime is taken after the stream is closed, so the second logged figure includes
			// flushing to the client.
			long endTime = System.currentTimeMillis();

			logger.info("Time taken for document data retrieval: {} ms", (timeAfterRetrival - startTime));
			logger.info("Time taken for file handling and response writing: {} ms", (endTime - timeAfterRetrival));

		} catch (DVException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}

	}

	/**
	 * Same flow as previewDocument, including the highlight.pdf cleanup, but the bytes come from
	 * getDigiSignDocumentData and no timing is logged.
	 */
	@GetMapping("/previewDigiSignDocument")
	public void previewDigiSignDocument(@RequestParam("documentSessionId") String documentSessionId,
			HttpServletRequest request, HttpServletResponse response, @RequestParam("position") Integer position,
			@RequestParam(value = "pageno", required = false) Integer pageno,
			@RequestParam(value = "searchterm", required = false) String searchterm) throws DVException {
		try {
			byte[] fileBytes = iDocumentViewerService.getDigiSignDocumentData(documentSessionId, position, response,
					pageno, searchterm);
			File targetFile = new File(environmentProperties.getConvertionPath() + "highlight.pdf");
			if (targetFile.exists()) {
				boolean isDeleted = targetFile.delete();
				if (isDeleted) {
					logger.info("Successfully deleted file: {}", targetFile.getName());
				} else {
					logger.error("Failed to delete file: {}", targetFile.getName());
				}
			}
			try (OutputStream os = new BufferedOutputStream(response.getOutputStream())) {
				os.write(fileBytes, 0, fileBytes.length);
			}
		} catch (DVException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}

	}

	/**
	 * Returns the service's value object, which Spring serializes as the response body, instead of
	 * writing raw bytes.
	 */
	@GetMapping("/previewDocumentExcelFiles")
	public ExcelAndCsvAndImageDataVo previewDocumentXlsAndXlsx(
			@RequestParam("documentSessionId") String documentSessionId, @RequestParam("position") Integer position)
			throws DVException {
		return iDocumentViewerService.getExcelDocumentData(documentSessionId, position);
	}

	/**
	 * Same shape as the Excel preview but read through the CSV service method.
	 */
	@GetMapping("/previewDocumentCSVFiles")
	public ExcelAndCsvAndImageDataVo previewDocumentCSV(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		return iDocumentViewerService.getCSVDocumentData(documentSessionId, position);
	}

	/**
	 * Paths.get("") yields an empty relative path, so which media is served depends on the session
	 * id and position also passed to the sender; the true flag marks this call as video and
	 * audioStreaming passes false.
	 */
	@GetMapping("/videoStreaming")
	public void videoStreaming(@RequestParam("documentSessionId") String documentSessionId, HttpServletResponse response,
			HttpServletRequest request, @RequestParam("position") Integer position) {
		String path = "";
		try {
			multipartFileSender.serveResource(request, response, Paths.get(path), documentSessionId, true, position);
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Once headers are committed the status can no longer change, so a failure mid-stream
			// is only logged and the client sees a truncated body.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Identical to videoStreaming except for the false flag passed to the sender.
	 */
	@GetMapping("/audioStreaming")
	public void audioStreaming(@RequestParam("documentSessionId") String documentSessionId, HttpServletResponse response,
			HttpServletRequest request, @RequestParam("position") Integer position) {
		String path = "";
		try {
			multipartFileSender.serveResource(request, response, Paths.get(path), documentSessionId, false, position);
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	@GetMapping("/checkMutipartFileAvailable")
	public boolean checkMutipartFileAvailable(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		// Returns the sender's answer unchanged, so a client can check before calling the
		// streaming endpoints.
		return multipartFileSender.checkMutipartFileIsAvailable(documentSessionId, position);
	}

	@GetMapping("/previewImage")
	public ExcelAndCsvAndImageDataVo previewImage(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		// Image data is returned in the same value object type used by the Excel and CSV previews.
		return iDocumentViewerService.getImageData(documentSessionId, position);
	}

	/**
	 * The raw request body string is forwarded without parsing, so its format is defined entirely
	 * by the service.
	 */
	@PostMapping("/saveDrawings")
	public void saveDrawing(@RequestBody String data, @RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		iDocumentViewerService.saveDrawings(data, documentSessionId, position);
	}

	/**
	 * The uploaded file and its target session and position are forwarded without checks here.
	 */
	@PostMapping("/saveAnnotatedPdfFile")
	public void saveAnnotatedPdf(@RequestParam("file") MultipartFile multipartFile,
			@RequestParam("documentSessionId") String documentSessionId, @RequestParam("position") Integer position)
			throws DVException {
		iDocumentViewerService.saveAnnotedpdf(multipartFile, documentSessionId, position);
	}

	@PostMapping("/sendMail")
	public boolean sendMail(@RequestBody MailRequest mailRequest) throws DVException, IOException {
		return iDocumentViewerService.sendEmail(mailRequest);
	}

	/**
	 * digiSign is optional, so the service may receive null when the parameter is omitted.
	 */
	@GetMapping("/loadDrawings")
	public DocumentDrawings loadPdfDrawings(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position, @RequestParam(value = "digiSign", required = false) Boolean digiSign) throws DVException, IOException {
		return iDocumentViewerService.loadDrawings(documentSessionId, position, digiSign);
	}

	@GetMapping("/getMessageDetails")
	public MsgFileData getMessageDetails(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		// The message file data for the given session and position is returned without changes.
		MsgFileData msgFileData = iDocumentViewerService.getMsgFileData(documentSessionId, position);
		return msgFileData;
	}

	/**
	 * Streams one fixed file from local disk as text/plain; the file is opened before returning,
	 * so a missing file raises FileNotFoundException from the handler before any response is sent.
	 */
	@GetMapping("/streamExcel")
	public ResponseEntity<StreamingResponseBody> streamJson() throws IOException {

	     // Closed by the streaming body once it has been written out
	     FileInputStream inputStream = new FileInputStream("/home/appuser/Downloads/DMS/five.html");
	          // The body runs after this method returns, and closing the BufferedInputStream also
	          // closes the FileInputStream opened above.
	          StreamingResponseBody streamingResponseBody = outputStream -> {
	        	  try(BufferedInputStream bis = new BufferedInputStream(inputStream)){
	               byte[] buffer;
	              // BUFFER SIZE can be changed, based on size of object
	               buffer = new byte[1024];
	               int bytesRead = 0;
	               // read returns -1 only at end of file, and writing just bytesRead bytes sends
	               // only the filled part of the buffer; for example a final read of 300 bytes
	               // writes 300, not 1024.
	               while ((bytesRead = bis.read(buffer)) != -1) {
	                    outputStream.write(buffer, 0, bytesRead);
	                    // Flushing after each chunk sends data as it is read instead of when the
	                    // buffer fills.
	                    outputStream.flush();
	                    buffer = new byte[1024];
	               }
	          }
	          };

	          HttpHeaders headers = new HttpHeaders();
	          headers.setContentType(MediaType.TEXT_PLAIN);

	          return new ResponseEntity<StreamingResponseBody>
	               ( streamingResponseBody, headers, HttpStatus.OK );
	}
	
	@GetMapping("/getDocumentExcelFileSheets")
	public ExcelSheetDetailsVo getDocumentExcelFileSheets(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position) throws DVException {
		// Returns the sheet details of the Excel file at this session and position.
		return iDocumentViewerService.getDocumentExcelFileSheets(documentSessionId, position);
	}

	/**
	 * The produces attribute limits this mapping to requests that accept text/html.
	 */
	@RequestMapping(value = "/getDocumentExcelFileByUniqueId", method = RequestMethod.GET, produces = { "text/html" })
	public void getDocumentExcelFile(@RequestParam("documentSessionId") String documentSessionId,
			@RequestParam("position") Integer position, @RequestParam("uniqueId") String uniqueId, HttpServletRequest request,
			HttpServletResponse response) throws DVException {
		// Fetched outside the try, so a DVException from the service propagates unchanged, while
		// only stream failures become RETRIVE_FILE_ERROR.
		byte[] fileBytes = iDocumentViewerService.getDocumentExcelFile(documentSessionId, position, uniqueId);
		try {
			try (final DataOutputStream os = new DataOutputStream(response.getOutputStream());) {
				os.write(fileBytes, 0, fileBytes.length);
				response.setContentType("text/html");
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}

	@GetMapping("/gethistory")
	public List<CommentsVo> getHistoryOfDocumentsEdited(@RequestParam("documentId") String documentId,
			@RequestParam("position") Integer position, @RequestParam(value = "digiSign", required = false) Boolean digiSign) throws DVException {

		List<CommentsVo> docList = null;

		// digiSign may be null when omitted; the result is returned exactly as the service gives
		// it.
		docList = iDocumentViewerService.getCommentHistory(documentId, position, digiSign);

		return docList;

	}

	/**
	 * Overloads the method name above with a different parameter list and path, takes only the
	 * document id and declares no checked exception.
	 */
	@GetMapping("/gethistorybyid")
	public List<CommentsVo> getHistoryOfDocumentsEdited(@RequestParam("documentId") String documentId) {
		return iDocumentViewerService.getCommentHistoryByDocId(documentId);
	}

	@GetMapping("/getselecteddrawings")
	public DocumentDrawings getSelectedDocuments(@RequestParam("selectedId") String selectedId) throws DVException {
		// Looks drawings up by selectedId alone, with no session or position.
		return iDocumentViewerService.getSelectedDrawings(selectedId);
	}

	/**
	 * The path is spelled "getAduitLogs" and clients must use that exact spelling; skip and limit
	 * are required, while columnName and condition are optional and may be null.
	 */
	@PostMapping("/getAduitLogs")
	public List<AuditLog> getAuditLogs(@RequestParam("skip") int skip, @RequestParam("limit") int limit,
			@RequestParam(value = "columnName", required = false) String columnName,
			@RequestParam(value = "condition", required = false) String condition,
			@RequestBody SearchAuditLogsVo searchAuditLogsVo) {
		return iDocumentViewerService.getAllDoucmentLogs(skip, limit, columnName, condition, searchAuditLogsVo);
	}

	@PostMapping("/addAuditLog")
	public ResponseEntity<String> addAuditLog(@RequestBody AuditLog auditLog) {
		// Any exception from saving becomes a 500 with a fixed text body; the exception itself is
		// neither logged nor returned.
		try {
			iDocumentViewerService.saveAuditLog(auditLog);
			return ResponseEntity.ok("Audit log saved successfully");
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error saving audit log");
		}
	}

	/**
	 * Takes the same parameters as getAuditLogs, so a client can send identical filters to get the
	 * total that matches a page.
	 */
	@PostMapping("/getAduitLogs-count")
	public Integer getAuditLogsCount(@RequestParam("skip") int skip, @RequestParam("limit") int limit,
			@RequestParam(value = "columnName", required = false) String columnName,
			@RequestParam(value = "condition", required = false) String condition,
			@RequestBody SearchAuditLogsVo searchAuditLogsVo) {
		return iDocumentViewerService.getAllDoucmentLogsCount(skip, limit, columnName, condition, searchAuditLogsVo);
	}

	/**
	 * folderName comes from the URL path, while documentId and appId are query parameters; the
	 * handler returns nothing.
	 */
	@GetMapping("/upDateFolderName/{folderName}")
	public void upDateFolderName(@RequestParam("documentId") String documentId, @PathVariable String folderName,
			@RequestParam("appId") String appId) {
		iDocumentViewerService.upDateFolderName(documentId, folderName, appId);
	}
	
	@GetMapping("/getFileContent")
	public ResponseEntity<?> getFileContent(
	        @RequestParam("sessionId") String sessionId) throws DVException, IOException {
		// The service builds the whole ResponseEntity, so status, headers and body are all decided
		// there.
		return iDocumentViewerService.getFileContent(sessionId);
	}
}
