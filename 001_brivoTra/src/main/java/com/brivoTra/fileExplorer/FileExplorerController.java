/*
 * A REST controller under /explorer that mostly hands each request straight to the explorer,
 * append-document, migration or disposable-file services and returns their result. A few endpoints
 * do their own work first. The multipart upload turns blank sub-group fields into nulls. The
 * legacy append upload builds the file list from a converted preview file, a merge of several
 * uploads or a PDF conversion, and flags a first file that is not a pdf. The preview endpoints
 * write uploads into the configured preview directory, either transcoding them to mp4 through an
 * external process or parsing them as email. The OCR download streams text for one document of a
 * stored session.
 */
package com.brivoTra.fileExplorer;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileExplorer.model.CreateSessionRequest;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.migration.MigrationBatch;
import com.brivoTra.models.Applications;
import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentUploadRequestVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ExplorerDetails;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FilePropertiesRequestVo;
import com.brivoTra.models.FilePropertiesVo;
import com.brivoTra.models.FilterHolder;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.SessionInnerData;
import com.brivoTra.scheduler.disposable.FileService;
import com.brivoTra.service.IAppendDocumentService;
import com.lowagie.text.DocumentException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/explorer")
public class FileExplorerController {

	private static final Logger log = LoggerFactory.getLogger(FileExplorerController.class);
	
	/**
	 * Main delegate, which receives most endpoints' arguments unchanged.
	 */
	@Autowired
	private IFIleExplorerService fIleExplorerService;
	
	/**
	 * Used for merging several uploads into one, for PDF conversion and for appending files to an
	 * existing document.
	 */
	@Autowired
	private IAppendDocumentService iAppendDocumentService;
	
	/**
	 * Read only by the OCR text download, to look up a stored session by its id.
	 */
	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	/**
	 * Target of the migrateFiles endpoint.
	 */
	@Autowired
	private MigrationBatch migrationBatch;
	
	/**
	 * Read only for the PDF conversion switch in appenduploadFile; the preview directory is read
	 * through environmentProperties instead.
	 */
	@Autowired
	private EnvironmentProperties enviProps;
	
	/**
	 * Used only to turn a converted file on disk into a MultipartFile so it can take the place of
	 * uploaded files.
	 */
	@Autowired
	private FileRetrivingHelperUtils fileRetrivingHelperUtils;
	
	/**
	 * Supplies the preview directory used by the path check and both preview endpoints.
	 */
	@Autowired
	private EnvironmentProperties environmentProperties;
	
	/**
	 * Concrete service injected alongside the interface, used here only for its email readers in
	 * handleEmailPreview.
	 */
	@Autowired
	private FileExplorerServiceImpl impl;
	
	/**
	 * Used only by the restore endpoint.
	 */
	@Autowired
	private FileService fileService;
	
	/**
	 * @return Explorer file details
	 */
	@RequestMapping(value="/loadFileDetails", method = RequestMethod.POST)
	public ExplorerDetails loadFileDetails(@RequestBody FilterHolder holder){
		// Only the filter list inside the holder reaches the service.
		return fIleExplorerService.getFileDetails(holder.getFilterVos());
	}
	
	/**
	 * Upload File
	 * @param files list of files
	 * @throws DVException 
	 * @throws DocumentException 
	 */
	@RequestMapping(value = "/uploadFile", method = RequestMethod.POST )
	public ResponseEntity<DocumentUploadResponse> uploadFile( @RequestParam(value="files") List<MultipartFile> files,
			@RequestParam(value = "groupName", required=false) String groupName,@RequestParam(value = "applicationId",required=false)  String appId,
			@RequestParam(value = "tags", required = false) List<String> tags,@RequestParam(value = "groupId",required=false)  String groupId,
			@RequestParam(value = "subGroupId",required=false)  String subGroupId,
			@RequestParam(value = "subGroupName",required=false)  String subGroupName,
			@RequestParam(value = "qrTemplateId", required = false) String qrTemplateId,
			@RequestParam(value = "ocrTemplateId", required = false) String ocrTemplateId,
			@RequestParam(value = "qrCode", required = false) String qrCode,
			@RequestParam(value = "linkId", required = false) String linkId,
			@RequestParam(value = "expiryDate", required = false) String expiryDate,
			@RequestParam(value="isRevision", required = false) Boolean isRevision,
			@RequestParam(value="fileRefId", required = false) String fileRefId,
			@RequestParam(value = "subGroupId1", required = false) String subGroupId1,
			@RequestParam(value = "subGroupId2", required = false) String subGroupId2,
			@RequestParam(value = "subGroupName1", required = false) String subGroupName1,
			@RequestParam(value = "subGroupName2", required = false) String subGroupName2,
			@RequestParam(value = "subGroupId3", required = false) String subGroupId3,
			@RequestParam(value = "subGroupId4", required = false) String subGroupId4,
			@RequestParam(value = "subGroupName3", required = false) String subGroupName3,
			@RequestParam(value = "subGroupName4", required = false) String subGroupName4,
			@RequestParam(value="signDoc", required = false) Boolean signDoc,
			@RequestParam(value="isBulkUpload",required = false) Boolean isBulkUpload
			) throws IOException, DocumentException, DVException {
		log.info("Entered into the uploadFile method via bulk upload");
		HttpHeaders headers = new HttpHeaders();
		// The header is added to this response alone, so only this endpoint's reply carries it.
		headers.add("Access-Control-Allow-Origin","*");
		// Positional call: the service takes subGroupName before appId, and unlike
		// appenduploadFile this path always passes fileConverted as false and no converted file
		// name, while forwarding the bulk-upload flag.
		DocumentUploadResponse response = fIleExplorerService.uploadFile(files, groupName, subGroupName, appId, tags,
				groupId, subGroupId, qrTemplateId, ocrTemplateId, qrCode,isRevision,linkId, expiryDate, fileRefId,false,subGroupId1,subGroupId2,subGroupName1,subGroupName2,subGroupId3,subGroupId4,subGroupName3,subGroupName4,signDoc, false,isBulkUpload,null);
				return new ResponseEntity<DocumentUploadResponse>(response,headers,HttpStatus.OK);
	}
	
	
	
	@RequestMapping(value= "/appenduploadFile",method = RequestMethod.POST,consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public DocumentUploadResponse docUploadMain(@ModelAttribute DocumentUploadRequestVo vo) throws IOException, DocumentException, DVException {
		log.info("----------------------------- entered new upload method");
		// Normalizes the five sub-group ids and five names so that an empty form field reaches the
		// service as null, the same as an absent one. For example subGroupId1="" becomes null,
		// while " " is kept because the check does not trim.
		updateSubGroupValue(vo, vo::getSubGroupId, vo::setSubGroupId);
	    updateSubGroupValue(vo, vo::getSubGroupId1, vo::setSubGroupId1);
	    updateSubGroupValue(vo, vo::getSubGroupId2, vo::setSubGroupId2);
	    updateSubGroupValue(vo, vo::getSubGroupId3, vo::setSubGroupId3);
	    updateSubGroupValue(vo, vo::getSubGroupId4, vo::setSubGroupId4);
		updateSubGroupValue(vo, vo::getSubGroupName, vo::setSubGroupName);
	    updateSubGroupValue(vo, vo::getSubGroupName1, vo::setSubGroupName1);
	    updateSubGroupValue(vo, vo::getSubGroupName2, vo::setSubGroupName2);
	    updateSubGroupValue(vo, vo::getSubGroupName3, vo::setSubGroupName3);
	    updateSubGroupValue(vo, vo::getSubGroupName4, vo::setSubGroupName4);
		return fIleExplorerService.docUploadMain(vo);
	}

	

	/**
	 * Reads through the getter and always writes back through the setter, so a non-empty value is
	 * simply set to itself; the vo argument is not touched directly.
	 */
	private void updateSubGroupValue(DocumentUploadRequestVo vo, Supplier<String> getter, Consumer<String> setter) {
		 String value = getter.get();
	        if (value == null || value.equalsIgnoreCase("")) {
	            value = null;
	        }
	        setter.accept(value);
    }
   
	@PostMapping("/restore/{fileId}")
	public ResponseEntity<String> restoreFile(@PathVariable String fileId) {
	    // A false result from the service becomes a 404 with a text message rather than an
	    // exception.
	    boolean isRestored = fileService.restoreFileFromDisposable(fileId);
	    if (isRestored) {
	        return ResponseEntity.ok("File restored successfully!");
	    } else {
	        return ResponseEntity.status(HttpStatus.NOT_FOUND).body("File restoration failed!");
	    }
	}
	
	
	
	@RequestMapping(value= "/appenduploadFileOld", method = RequestMethod.POST)
	public DocumentUploadResponse appenduploadFile(@RequestParam(value="files", required = false) List<MultipartFile> files,
			@RequestParam(value = "groupName", required=false) String groupName,@RequestParam(value = "applicationId",required=false)  String appId,
			@RequestParam(value= "tags", required = false) List<String> tags,@RequestParam(value = "groupId",required=false)  String groupId,
			@RequestParam(value = "subGroupId",required=false)  String subGroupId,
			@RequestParam(value = "subGroupName",required=false)  String subGroupName,
			@RequestParam(value = "qrTemplateId", required = false) String qrTemplateId,
			@RequestParam(value = "ocrTemplateId", required = false) String ocrTemplateId,
			@RequestParam(value = "qrCode", required = false) String qrCode,
			@RequestParam(value = "fileName", required = false) String fileName,
			@RequestParam(value ="linkId", required = false) String linkId,
			@RequestParam(value = "expiryDate", required = false) String expiryDate,
			@RequestParam(value="isRevision", required = false) Boolean isRevision,
			@RequestParam(value="fileRefId", required = false) String fileRefId,
			@RequestParam(value = "subGroupId1", required = false) String subGroupId1,
			@RequestParam(value = "subGroupId2", required = false) String subGroupId2,
			@RequestParam(value = "subGroupName1", required = false) String subGroupName1,
			@RequestParam(value = "subGroupName2", required = false) String subGroupName2,
			@RequestParam(value = "subGroupId3", required = false) String subGroupId3,
			@RequestParam(value = "subGroupId4", required = false) String subGroupId4,
			@RequestParam(value = "subGroupName3", required = false) String subGroupName3,
			@RequestParam(value = "subGroupName4", required = false) String subGroupName4,
			@RequestParam(value="signDoc", required = false) Boolean signDoc,
			@RequestParam(value="convertedFileName", required = false) String convertedFileName
			) throws IOException, DocumentException, DVException {
		// Starts as true and turns false only when the first file's last extension is not pdf;
		// with no files at all it stays true.
		boolean fileConverted = true;
		boolean changed = false;
		// A supplied converted file name replaces any uploaded files with that single file, and
		// changed=true then skips both merging and PDF conversion below.
		if(convertedFileName != null && !convertedFileName.isEmpty()) {
			File file = new File(convertedFileName);
			// Both paths are made canonical before comparison, so ".." segments and symbolic links
			// are resolved first; a name that resolves outside the preview directory ends the
			// request with RETRIVE_FILE_ERROR.
			if (!isInsidePreviewPath(file)) {
				throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
			}
			MultipartFile mFile = fileRetrivingHelperUtils.convert(file);
			files = new ArrayList<>();
			files.add(mFile);
			changed =true;
		}
		// Merging takes precedence over conversion: two or more uploads are joined into one under
		// fileName, and a single upload is converted only when the PDF conversion setting is true.
		// The size>1 test already implies a non-empty list.
		if((files != null && !files.isEmpty() && files.size()>1) && Boolean.FALSE.equals(changed)){
			files = iAppendDocumentService.appendAllFilesOne(files, fileName);
		}else if (files != null && !files.isEmpty() && Boolean.TRUE.equals(enviProps.getPdfConvertion()) && Boolean.FALSE.equals(changed)) {
			files = iAppendDocumentService.convertToPdf(files);
		}
		if(files !=null && !files.isEmpty()) {
			// Only the first file's name is checked. It is split on dots and the last piece is
			// compared ignoring case: "report.PDF" keeps fileConverted true, while "scan.tiff",
			// "readme" (no dot) and "" all set it false.
			String originalFilename = files.get(0).getOriginalFilename();
			// A first file without a pdf extension is treated as not converted
			if(originalFilename != null)
			{
				String[] name = originalFilename.split("\\.");
				if(!name[name.length-1].equalsIgnoreCase("pdf")) {
					fileConverted = false;
				}
			}
		}
		 // Unlike uploadFile, this passes the computed fileConverted flag and the converted file
		 // name, and fixes the bulk-upload flag to false.
		 return fIleExplorerService.uploadFile(files, groupName, subGroupName, appId,tags,groupId,subGroupId,qrTemplateId,ocrTemplateId,qrCode, isRevision, linkId, expiryDate,fileRefId,fileConverted,subGroupId1,subGroupId2,subGroupName1,subGroupName2,subGroupId3,subGroupId4,subGroupName3,subGroupName4,signDoc, false,false,convertedFileName);
	}

	/**
	 * Path.startsWith compares whole name elements, so a base of /data/preview matches
	 * /data/preview/a.pdf and the base itself, but not /data/previewX/a.pdf. Making the paths
	 * canonical touches the file system and can throw IOException.
	 */
	private boolean isInsidePreviewPath(File file) throws IOException {
		Path base = new File(environmentProperties.getPreviewPath()).getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base);
	}
	
	@PostMapping("/appendUploadFilePreview")
	public byte[] appendUploadFilePreview(@RequestParam("file") MultipartFile file, HttpServletResponse response) throws IOException {

	    // The directory is created on first use, including any missing parents.
	    Path uploadDir = Paths.get(environmentProperties.getPreviewPath());
	    if (!Files.exists(uploadDir)) {
	        Files.createDirectories(uploadDir);
	    }

	    // cleanPath normalizes the separators and getName then keeps only the last path element,
	    // so the stored name carries no directory part; an upload with no original name fails with
	    // NullPointerException.
	    String originalFileName = FilenameUtils.getName(StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename())));
	    // The random prefix keeps concurrent previews of the same file name apart, and the
	    // in_/out_ markers keep the source and the result from colliding.
	    String uniquePrefix = UUID.randomUUID() + "_";
	    Path originalFilePath = uploadDir.resolve(uniquePrefix + "in_" + originalFileName);
	    file.transferTo(originalFilePath.toFile());

	    // Using HandBrakeCLI to convert the file to MP4
	    String mp4FileName = FilenameUtils.getBaseName(originalFileName) + ".mp4";
	    // Example: "clip.mov" gives the header name "clip.mp4" and the stored output
	    // "<prefix>out_clip.mp4".
	    Path outputFilePath = uploadDir.resolve(uniquePrefix + "out_" + mp4FileName);

	    // Build the HandBrakeCLI command with separate arguments so file names are not interpreted by a shell
	    ProcessBuilder processBuilder = new ProcessBuilder("HandBrakeCLI", "-i", originalFilePath.toString(),
	        "-o", outputFilePath.toString(), "-e", "x264", "-a", "1", "-E", "aac");
	    // With both streams merged, one reader drains all output, so the child cannot stall on a
	    // full error pipe while waitFor blocks.
	    processBuilder.redirectErrorStream(true); // Redirect error stream to standard output

	    try {
	        Process process = processBuilder.start();

	        // Use try-with-resources for BufferedReader
	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
	            String line;
	            // The loop ends when the process closes its output, which normally happens as it
	            // exits; the output is only logged.
	            while ((line = reader.readLine()) != null) {
	                log.info(line); // Log the command output
	            }
	        }

	        // Wait for the process to complete
	        int exitCode = process.waitFor();
	        // A zero exit code alone is not enough: the output file must also exist before it is
	        // returned.
	        if (exitCode == 0 && Files.exists(outputFilePath)) {
	            response.setContentType("video/mp4");
	            // The header uses the plain mp4 name without the random prefix.
	            response.setHeader("Content-Disposition", "inline; filename=\"" + mp4FileName + "\"");
	            // The whole video is read into memory; the finally block runs after this value has
	            // been produced, so deleting the file does not affect the returned bytes.
	            return Files.readAllBytes(outputFilePath); // Return the file as byte array
	        } else {
	            // Conversion failed
	            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	            // Failure is signalled through the 500 status with an empty body rather than an
	            // exception.
	            return new byte[0];
	        }
	    } catch (IOException e) {
	        // Log the error if an exception occurs
	        log.error("Error during process execution: {}", e.getMessage(), e);
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        return new byte[0];
	    } catch (InterruptedException e) {
	        // Handle interruption exception properly
	        Thread.currentThread().interrupt(); // Reset the interrupt status
	        log.error("Process execution was interrupted", e);
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        return new byte[0];
	    } finally {
	        // Temporary files are removed on success, on failure and on the caught exceptions;
	        // transferTo runs before the try, so a failure there skips this cleanup.
	        Files.deleteIfExists(originalFilePath);
	        Files.deleteIfExists(outputFilePath);
	    }
	}

	@PostMapping("/appendUploadPreviewEmail")
	public MsgFileData handleEmailPreview(@RequestParam("file") MultipartFile file) throws IOException {
	    Path uploadDir = Paths.get(environmentProperties.getPreviewPath());
	    if (!Files.exists(uploadDir)) {
	        Files.createDirectories(uploadDir);
	    }

	    String originalFileName = StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename()));
	    // The random prefix lets two uploads with the same name coexist in the preview directory.
	    String fileNameWithUUID = UUID.randomUUID() + "_" + originalFileName;
	    Path originalFilePath = uploadDir.resolve(fileNameWithUUID);
	    file.transferTo(originalFilePath.toFile());

	    MsgFileData result;

	    // The extension test is case-sensitive: "mail.eml" is parsed, but "mail.EML" and any other
	    // name get an empty MsgFileData.
	    if (originalFileName.endsWith(".eml")) {
	        result = impl.readEMLFile(originalFilePath.toString());
	    } else if (originalFileName.endsWith(".msg")) {
	        result = impl.readMsgFile(originalFilePath.toString());
	    } else {
	        result = new MsgFileData();
	        
	    }

	    return result;
	}

	
	/**
	 * To append the file to existing document
	 * @param files list of files
	 * @param documentId :- document id
	 * @param isVersion :- Document version or not 
	 * @throws IOException
	 * @throws DVException
	 */
	@RequestMapping(value = "/appenddocument", method = RequestMethod.POST)
    public String uploadFile(@RequestParam("files") List<MultipartFile> files,
            @RequestParam("documentId") String documentId, @RequestParam(value="enableVersion", required=false) String isVersion) throws IOException, DVException {
         // The enableVersion value is forwarded as the raw string, or null when absent.
         return iAppendDocumentService.appendDocument(files, documentId, isVersion);
    }
	
	 
	/**
	 * Upload append document
	 * @param files list of files
	 * @param qrCode : qrcode generated
	 * @param appId :- supplied id
	 * @param isVersion :- document version or not
	 * @throws IOException
	 * @throws DVException
	 */
	@RequestMapping(value = "/uploadappenddocument", method = RequestMethod.POST)
    public String uploadAppendDocument(@RequestParam("files") List<MultipartFile> files,
            @RequestParam("qrCode") String qrCode, @RequestParam("appId") String appId, @RequestParam(value="enableVersion", required=false) String isVersion) throws IOException, DVException {
		  // Two steps in order: the QR code and application id are first resolved to a document
		  // id, then the files are appended to that document.
		  String documentId = iAppendDocumentService.appendUploadDocument(qrCode, appId);
		  return iAppendDocumentService.appendDocument(files, documentId, isVersion);
    }
	 
	
	/**
	 * @param groupId
	 * @param fileId
	 */
	@RequestMapping(value="/deleteFile", method = RequestMethod.GET)
	public void deleteFile(@RequestParam(value="groupId", required=false) String groupId, @RequestParam(value="fileId", required=false) String fileId,
			@RequestParam(value ="subGroupId", required=false) String subGroupId,@RequestParam(value ="subGroupId1", required=false) String subGroupId1,
			@RequestParam(value ="subGroupId2", required=false) String subGroupId2,@RequestParam(value ="subGroupId3", required=false) String subGroupId3,
			@RequestParam(value ="subGroupId4", required=false) String subGroupId4,@RequestParam(value ="subGroupId5", required=false) String subGroupId5)
	{
		// Every id, null or not, is passed straight through; the endpoint returns nothing.
		fIleExplorerService.deleteDocument(groupId,fileId,subGroupId,subGroupId1,subGroupId2,subGroupId3,subGroupId4,subGroupId5);
	}
	
	
	/**
	 * @param groupId
	 * @param subGroupId
	 * @param fileId
	 */
	@RequestMapping(value="/fileProperties", method = RequestMethod.GET)
	public List<FilePropertiesVo> getFileProperties( @RequestParam(value="groupId", required=false) String groupId, @RequestParam(value="fileId", required=false) String fileId,
			@RequestParam(value="subGroupId", required=false) String subGroupId)
	{
		return fIleExplorerService.getFileProperties(groupId,fileId,subGroupId );
	}
	
	@RequestMapping(value="/filePropertiesList", method = RequestMethod.GET)
	public List<FilePropertiesVo> getFilePropertiesList( @RequestParam(value="fileIds", required=false) String fileIds, @RequestParam(value="groupIds", required=false) String groupIds,
			@RequestParam(value="subGroupIds", required=false) String subGroupIds)
	{
		// Absent parameters become empty lists. Splitting on commas keeps inner empty items but
		// drops trailing ones: "a,,b" gives ["a","","b"], "a,b," gives ["a","b"] and "" gives
		// [""]. The lists from Arrays.asList are fixed-size.
		List<String> fileIdList = fileIds != null ? Arrays.asList(fileIds.split(",")) : Arrays.asList();
		List<String> groupIdList = groupIds != null ? Arrays.asList(groupIds.split(",")) : Arrays.asList();
		List<String> subGroupIdList = subGroupIds != null ? Arrays.asList(subGroupIds.split(",")) : Arrays.asList();
		return fIleExplorerService.getFilePropertiesList(fileIdList,groupIdList,subGroupIdList );
	}
	
	@RequestMapping(value="/filePropertiesList", method = RequestMethod.POST)
	public List<FilePropertiesVo> getFilePropertiesList( @RequestBody FilePropertiesRequestVo request)
	{
		// Unlike the GET variant, lists missing from the body are passed on as they are rather
		// than replaced by empty lists.
		List<String> fileIdList = request.getFileIds();
		List<String> groupIdList = request.getGroupIds();
		List<String> subGroupIdList = request.getSubGroupIds();
		return fIleExplorerService.getFilePropertiesList(fileIdList,groupIdList,subGroupIdList );
	}
	
	@GetMapping("/createSession")
	public DocumentSessionResponse createSession(
	    @RequestParam(value = "groupId", required = false) String groupId,
	    @RequestParam(value = "fileId", required = false) String fileId,
	    @RequestParam(value = "subGroupId", required = false) String subGroupId,
	    @RequestParam(value = "subGroupId1", required = false) String subGroupId1,
	    @RequestParam(value = "subGroupId2", required = false) String subGroupId2,
	    @RequestParam(value = "subGroupId3", required = false) String subGroupId3,
	    @RequestParam(value = "subGroupId4", required = false) String subGroupId4,
	    @RequestParam(value = "subGroupId5", required = false) String subGroupId5,
	    @RequestParam(value = "isViewOnly", required = false) Boolean isViewOnly,
	    @RequestParam(value = "expiryDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime expiryDate
	) throws DVException {
	    // Copies the query parameters into a request object; expiryDate is parsed with the ISO
	    // date-time pattern, and any parameter that is absent is set as null.
	    CreateSessionRequest request = new CreateSessionRequest();
	    request.setFileId(fileId);
	    request.setGroupId(groupId);
	    request.setSubGroupId(subGroupId);
	    request.setSubGroupId1(subGroupId1);
	    request.setSubGroupId2(subGroupId2);
	    request.setSubGroupId3(subGroupId3);
	    request.setSubGroupId4(subGroupId4);
	    request.setSubGroupId5(subGroupId5);
	    request.setViewOnly(isViewOnly);
	    request.setExpiryDate(expiryDate);

	    return fIleExplorerService.createSession(request);
	}

	@RequestMapping(value="/createSessionDown", method = RequestMethod.GET)
	public DocumentSessionResponse createSessionOrgDown( @RequestParam(value = "groupId", required=false) String groupId,
	    		@RequestParam(value = "fileId", required=false) String fileId,
	    		@RequestParam(value = "subGroupId", required=false) String subGroupId, @RequestParam(value = "isViewOnly", required=false) Boolean isViewOnly)
	    				throws  DVException {
	    	// Takes only a single sub-group level, unlike createSession.
	    	return fIleExplorerService.createSessiondown(groupId,fileId,subGroupId,isViewOnly);
	    	
	    }
	
	/**
	 * @param fileId
	 */
	@RequestMapping(value="/lockOrUnlockFile", method = RequestMethod.GET)
	public  void lockOrUnlockFile(@RequestParam(value="fileId", required=false) String fileId, @RequestParam("isLock") boolean isLock) {
		// isLock is a required primitive, so a request without it fails parameter binding before
		// the service is called.
		fIleExplorerService.lockOrUnlockFile( fileId, isLock);
	}
	
	@RequestMapping(value="/getMappedApplications", method = RequestMethod.GET)
	public List<Applications> getMappedApplications() {
		return fIleExplorerService.getMappedApplications();
	}
	
	@RequestMapping(value="/lockSubGroupFiles", method=RequestMethod.GET)
	public void LockSubGroupFiles(@RequestParam("id") String subGroupId, @RequestParam("isLock") boolean isLock, @RequestParam("type") String type) {
		// The type string is passed through uninterpreted.
		fIleExplorerService.LockSubGroupFiles(subGroupId,isLock,type);
	}
	
	@RequestMapping(value="/updateFileViewed",method= RequestMethod.GET)
	public void updateFileViewed( @RequestParam("id") String fileId) {
		 fIleExplorerService.updateViewed(fileId);
	}
	
	@RequestMapping(value="/updateFileIsClosed", method=RequestMethod.GET)
	public void updateFileIsClosed( @RequestParam("sessionId") String sessionId, @RequestParam("position") Integer position) {
		// Forwards the session id and the document position within that session.
		fIleExplorerService.updateFileIsClosed(sessionId,position);
	}
	
	@RequestMapping(value="/getDocumentOfMoveFile", method=RequestMethod.GET)
	public Applications getDocumentOfMoveFile(@RequestParam("appId") String appId) {
		return fIleExplorerService.getDocumentOfMoveFile(appId);
	}
	
	/**
	 * @param movefileId
	 * @param groupId
	 */
	@RequestMapping(value="/movefile", method = RequestMethod.POST)
	public  void getFileDetails( @RequestParam("movefileId") String movefileId, 
			@RequestParam(value="groupId", required=false) String groupId,@RequestParam(value="groupName", required=false) String groupName,
			@RequestParam(value="subGroupId", required=false) String subGroupId,
			@RequestParam(value="subGroupName",required = false) String subGroupName) throws DVException {
		// Sub-group fields may be null; any DVException from the service propagates to the caller.
		fIleExplorerService.moveFile(movefileId,groupId,groupName,subGroupId,subGroupName);
	}
	
	@RequestMapping(value="/OcrPageCompletedCount", method=RequestMethod.GET)
	public Integer getOcrCompletedCount(@RequestParam("documentId") String documentId) {
		// Returns the service's count as is.
		return fIleExplorerService.getOcrPageCompletedCount(documentId);	
	}
	
	@PostMapping("/createProduct")
	public void CreateProduct(@RequestParam("productId") Integer productId, @RequestParam("productName") String productName) {
	
		// No return value; the product id and name are passed through.
		fIleExplorerService.createProducts(productId,productName);
		
	}
	
	@GetMapping("/getSubFolderListByAppName")
	public List<FileGroup> getSubFolderListByAppName(@RequestParam("appName") String groupName) {
		// The request parameter appName is bound to groupName before delegation.
		return fIleExplorerService.getSubFolderListByAppName(groupName);
	}
	
	@GetMapping("/getOCRtextByDocId")
	public Map<Integer,String> getOCRtextByDocId(@RequestParam("docId") String docId) {
		// The map is keyed by integer, as returned by the service.
		return fIleExplorerService.getOCRtextByDocId(docId);
	}
	
	@GetMapping("/downloadOcrText")
	public void getOcrTextAsaFile( @RequestParam("documentSessionId") String sessionId, HttpServletRequest request, HttpServletResponse response, @RequestParam("position") Integer position) 
			throws  DVException {
		try {
		log.info("Entered into the ocr downloaded method session id {}",sessionId);
	        // A missing session is reported as SESSION_EXPIRED and rethrown unchanged by the first
	        // catch below.
	        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
	        if(session==null)
	        	throw new DVException(ErrorCodes.SESSION_EXPIRED);
	        // position indexes the session's document list; an out-of-range value throws, which
	        // the generic catch turns into RETRIVE_FILE_ERROR.
	        SessionInnerData innerData = session.getDocuments().get(position);
	      String originalFileName = innerData.getDocumentName();
	      // The download name swaps the extension for .txt: "scan.pdf" becomes "scan.txt".
	      String fileName = FilenameUtils.getBaseName(originalFileName)+".txt";
	      // Headers are set before the body is written, because they cannot change once the output
	      // stream has been committed.
	      response.setHeader("Content-disposition", "attachment;filename="+fileName);
	      response.setContentType("text/plain");
	      byte[] fis =fIleExplorerService.getByteFromSessionId(innerData,position);
	      
	      // Writes the whole array, then closes the response stream through try-with-resources.
	      try (DataOutputStream os = new DataOutputStream(response.getOutputStream())) {
				os.write(fis, 0, fis.length);
			}
		}catch(DVException e) {
			// DVException is rethrown first so that specific codes such as SESSION_EXPIRED are not
			// replaced by the generic error below.
			throw e;
		}catch(Exception e) {
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}
	
	@PostMapping("/migrateFiles")
	public Map<String,String> migrateFile(@RequestParam(value = "files", required = false) List<MultipartFile> files,
	        @RequestParam(value = "applicationId", required = false) String appId,
	        @RequestParam(value = "subGroupName", required=false) String subGroupName,
	        @RequestParam(value = "qrCode", required=false) String qrCode,
	        @RequestParam(value = "path", required=false) String path
			) throws DVException{
		// Files, application id, sub-group name, QR code and path are forwarded as given, each
		// possibly null.
		return migrationBatch.migrateFiles(files, appId, subGroupName, qrCode,path);
	}
	@GetMapping("/getLatestFileSession")
	public DocumentSessionResponse fetchLatestFileSession(
	    @RequestParam(value = "fileId", required = false) String fileId
	) throws DVException {
	    // The given file id is first mapped to the id of its latest version, and the session is
	    // opened on that id.
	    String latestFileId = fIleExplorerService.getLatestFileInfo(fileId);

	    CreateSessionRequest request = new CreateSessionRequest();
	    request.setFileId(latestFileId);
	    // The session is always view-only and expires three days after the moment of the call.
	    request.setViewOnly(true);
	    request.setExpiryDate(LocalDateTime.now().plusDays(3));

	    return fIleExplorerService.createSession(request);
	}

}
