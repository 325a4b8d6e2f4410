/*
 * Handles document upload, viewer sessions, drawings, downloads, mail and audit logs. Each
 * document is a MainFIleData record plus its bytes, which are kept in GridFS, on a file server or
 * in S3 depending on the configured database type. Uploads go through uploadFile or the stepwise
 * uploadDoc: scan the files, get a barcode, derive a folder path from it, resolve or create
 * FileGroup records, version duplicates, store the bytes and optionally send a Kafka message.
 * Viewers first call createDocumentSessionId; the getters and downloaders then find the saved
 * DocumentSession by id and position and read from GridFS collections named by a prefix plus the
 * record's collection name. Stored bytes are decoded by getDecryptedAndUncompressedFile, and most
 * read paths append a DocumentDrawingLogs entry that the comment-history and audit methods read
 * back.
 */
package com.brivoTra.service;

import com.brivoTra.bulkupload.BulkUploadServiceImp;
import com.brivoTra.classification.ClassificationFactory;
import com.brivoTra.classification.IClassifications;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.dateutilis.DateUtilis;
import com.brivoTra.digitalSign.DigiSignSession;
import com.brivoTra.digitalSign.DigitalDignRepo;
import com.brivoTra.documentlist.dao.DocumentListDaoImpl;
import com.brivoTra.dto.DownloadFileResult;
import com.brivoTra.emailUtil.SendEmail;
import com.brivoTra.ennum.ChangesLogEnnum;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.exception.ErrorId;
import com.brivoTra.exception.FileProcessingException;
import com.brivoTra.fileUtils.DocumentUtilis;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.fileserver.IFileServerDaoImpl;
import com.brivoTra.kafka.ProducerService;
import com.brivoTra.models.AuditLog;
import com.brivoTra.models.CommentsVo;
import com.brivoTra.models.DocumentDetail;
import com.brivoTra.models.DocumentDrawingLogs;
import com.brivoTra.models.DocumentDrawings;
import com.brivoTra.models.DocumentFileData;
import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentSessionVo;
import com.brivoTra.models.DocumentUploadRequestVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.DrawingFileTypeEnum;
import com.brivoTra.models.DrawingRequest;
import com.brivoTra.models.ExcelAndCsvAndImageDataVo;
import com.brivoTra.models.ExcelSheetDetailsVo;
import com.brivoTra.models.FileContentTypeEnum;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FileMetaData;
import com.brivoTra.models.ImageDrawingRequest;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MailLogs;
import com.brivoTra.models.MailRequest;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.SearchAuditLogsVo;
import com.brivoTra.models.SessionCreateRequest;
import com.brivoTra.models.SessionInnerData;
import com.brivoTra.models.SplittedFilesDetail;
import com.brivoTra.models.ThumbnailEnum;
import com.brivoTra.models.Users;
import com.brivoTra.ocr.ReadBarCodeService;
import com.brivoTra.s3Bucket.S3BucketDao;
import com.brivoTra.scheduler.disposable.AutoDeleteFiles;
import com.brivoTra.templates.TemplateServiceImpl;
import com.brivoTra.userManager.IUserMangerDao;
import com.brivoTra.versioning.FIleUploadVersioning;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.DocumentException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import xyz.capybara.clamav.ClamavClient;
import xyz.capybara.clamav.commands.scan.result.ScanResult;

/**
 * Spring service bean with every collaborator field-injected. The setters near the end can replace
 * a few of them, and later calls use whatever instance was set last.
 */
@Service
public class DocumentViewerServiceImpl implements IDocumentViewerService {

    private static Logger logger = LoggerFactory.getLogger(DocumentViewerServiceImpl.class);

    /**
     * Supplies the switches read throughout: the database type that picks the storage back end,
     * the virus-scanner flag, host and port, the conversion path used for temp files, the Kafka
     * flag, the default mail template and the unique reference that selects the classification
     * process.
     */
    @Autowired
    private EnvironmentProperties environmentProperties;

    /**
     * Persistence for records, file groups, sessions, drawings, logs and mail logs. It also serves
     * the GridFS collections that this class addresses by prefix names such as ORIGINAL_, ZIPPED_
     * or ANNOTED_ joined to a record's collection name.
     */
    @Autowired
    private IDocumentViewerDao iDocumentViewerDao;

    /**
     * Receives a DocumentDetail after each stored upload, but only when the Kafka flag in the
     * environment properties is on.
     */
    @Autowired
    private ProducerService producerService;

    /**
     * Sends the attachment mails built in sendEmail.
     */
    @Autowired
    private SendEmail mailService;

    /**
     * Used by getDecryptedAndUncompressedFile when a stored byte array starts with a zlib or GZIP
     * header, and unconditionally by the S3 branch of downloadFile.
     */
    @Autowired
    private FileCompressAndDecompress fileCompressAndDecompress;

    /**
     * Decrypts stored bytes for every database type except 2, both in
     * getDecryptedAndUncompressedFile and in the S3 branch of downloadFile.
     */
    @Autowired
    private FileCrypto fileCrypto;

    /**
     * Renders Excel and CSV files to HTML, draws saved drawings onto PDFs and images, and turns a
     * File into a MultipartFile for zipFile.
     */
    @Autowired
    private FileRetrivingHelperUtils fileRetrivingHelperUtils;

    /**
     * Asked by getHighlightedPage for a version of a single PDF page with the search term marked.
     */
    @Autowired
    private RestConnector restConnector;

    /**
     * Reads a barcode from an uploaded file when the caller supplied none.
     */
    @Autowired
    private ReadBarCodeService readBarCodeService;

    /**
     * Maps the configured unique reference to an IClassifications process, which formats barcodes
     * and derives the slash-separated folder path for a barcode.
     */
    @Autowired
    private ClassificationFactory classificationFactory;

    /**
     * Used for the duplicate lookup by formatted unique reference and for counting records that
     * share a document link id.
     */
    @Autowired
    private DocumentListDaoImpl documentListDaoImpl;

    /**
     * Resolves user records for session logs and for the upload mail.
     */
    @Autowired
    private IUserMangerDao iUserMangerDao;

    /**
     * File-server storage used for database types 1 and 2; its methods throw JSch and SFTP
     * exceptions, so the server is reached over SFTP.
     */
    @Autowired
    private IFileServerDaoImpl iFileServerDaoImpl;

    /**
     * Object storage used for database type 4, where the record id is the object key.
     */
    @Autowired
    private S3BucketDao s3BucketDao;

    /**
     * Gives the file-server folder path for a document id when reading stored files back.
     */
    @Autowired
    private DocumentUtilis documentUtilis;

    /**
     * Merges several uploads into one file for mergeAndPreview.
     */
    @Autowired
    private IAppendDocumentService iAppendDocumentService;

    /**
     * Loads digital-sign sessions, whose documents sit in the first entry of the session list.
     */
    @Autowired
    private DigitalDignRepo digiSignRep;

    /**
     * Fills the default mail template after an upload in sendMail.
     */
    @Autowired
    private TemplateServiceImpl templateserviceImpl;

    /**
     * Takes over uploads whose total size passes the 20 MB threshold.
     */
    @Autowired
    private BulkUploadServiceImp bulkUploadServiceImp;

    @Autowired
    private AutoDeleteFiles autoDeleteFiles;

    /**
     * Instance state, not per request: getBarcodeFromFIle sets it to false before each barcode
     * read, and checkDuplicateDoc reads it to decide whether an existing record is a duplicate
     * error.
     */
    boolean getBarcode = false;

    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Content types whose viewer copy is read from the CONVERTED_ collection.
     * createDocumentSessionId looks a file's type up here and, on a true entry, points the session
     * at CONVERTED_ rather than ZIPPED_ or ORIGINAL_; a type not listed gives null and falls
     * through.
     */
    public static Map<String, Boolean> unsupportedDocumentContentTypes = new HashMap<String, Boolean>();

    static {
        // Every key maps to true, and the lookups test for non-null and true, so removing a key
        // and mapping it to false have the same effect.
        unsupportedDocumentContentTypes.put("application/msword", true);
        unsupportedDocumentContentTypes.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
        unsupportedDocumentContentTypes.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
        unsupportedDocumentContentTypes.put("application/vnd.ms-excel", true);
        unsupportedDocumentContentTypes.put("text/csv", true);
        unsupportedDocumentContentTypes.put("text/plain", true);
        unsupportedDocumentContentTypes.put("image/tiff", true);
        unsupportedDocumentContentTypes.put("video/x-flv", true);
        unsupportedDocumentContentTypes.put("video/x-ms-wmv", true);
        unsupportedDocumentContentTypes.put("video/x-msvideo", true);
        unsupportedDocumentContentTypes.put("audio/wave", true);
        unsupportedDocumentContentTypes.put("audio/ogg", true);
        unsupportedDocumentContentTypes.put("application/octet-stream", true);

    }
    /**
     * uploadDoc wraps the upload in a zip before storing it unless the record's content type,
     * lowercased, is in this set. That content type comes from FileContentTypeEnum by the original
     * file name, not from the client's header.
     */
    private static final Set<String> ALLOWED_FILE_TYPES = new HashSet<>(Arrays.asList(
            "image/png",
            "image/jpg",
            "application/pdf",
            "video/mp4",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/octet-stream",
            "message/rfc822",
            "text/plain"
    ));

    /**
     * Uploads every file of one request. It runs an optional virus scan, then for each file gets a
     * barcode (the given qrCode or one read from the file), hands off to bulk upload above 20 MB,
     * formats the barcode, checks for duplicates and derives folders. Group ids are then resolved
     * once, and each file is stored with metadata, version naming, a log entry and storage by
     * database type, followed by an optional Kafka message and mail. The response lists every
     * stored file.
     */
    @Override
    @FIleUploadVersioning
    public DocumentUploadResponse uploadFile(List<MultipartFile> files, String groupName, String subGroupName,
                                             List<String> tags, String groupId, String urId, String urName, String subGroupId, String linkId, String expiryDate, String documentType, String barcodeTemplateId, String ocrTemplateId, String qrCode, boolean isRevision, String fileRefId, boolean fileConverted, String subGroupId_1, String subGroupId_2, String subGroupName_1, String subGroupName_2, String subGroupId_3, String subGroupId_4, String subGroupName_3, String subGroupName_4, boolean signDoc, boolean isUploadByTemplate, boolean isBulkUpload, String convertedFileName) throws DVException {
        // Set only in the barcode fallback branch; when true, stored file names come from the
        // original file name instead of the unique reference.
        boolean otherRec = false;
        // Local flag, separate from the field of the same name; the duplicate check and the AF
        // folder case below read this one.
        boolean getBarcode = false;
        // Returned to the caller; true when the classification files a barcode under the Others
        // folder.
        boolean otherFolder = false;
        // The fifth subgroup level has no parameter, so its name can come only from a seventh
        // folder-path segment and its id only from the lookup further down.
        String subGroupName_5 = null;
        String subGroupId_5 = null;


        // Keeps the barcode as it was read or supplied, before the AF case may replace barcode
        // with a UUID. The tag copy and the mail check use this value, which after the loop is the
        // last file's.
        String barcodeOrg = null;

        //Bulk Upload Controls
        long totalSizeInBytes = files.stream().mapToLong(fileCheck -> {
            // Sums the sizes of all files for the bulk threshold; a file whose size cannot be read
            // counts as 0 bytes.
            try {
                return fileCheck.getSize();
            } catch (Exception e) {
                return 0;

            }
        }).sum();

        // Integer division truncates at each step, so the bulk check fires only from 21 whole MB.
        // Example: 20.9 MB is 21,915,033 bytes, which gives 21,401 KB and then 20 MB, not above
        // 20.
        long totalSizeInKB = totalSizeInBytes / 1024;
        long totalSizeInMB = totalSizeInKB / 1024;

        // Filled only at the end, or returned at once with fileSize true when the upload goes to
        // bulk processing.
        DocumentUploadResponse response = new DocumentUploadResponse();


        logger.info("Actual isUploadByTemplate: {}", isUploadByTemplate);
        // File scanning core start
        if (environmentProperties.getVirusScannerEnable().equals("true")) {
            logger.info("**** Virus Scanning Begins *******");

            scanFiles(files);
            logger.info("**** Virus Scanning Ends *******");
        }


        // Holds the records found for the last file's formatted barcode; the storage loop below
        // reuses this one list for every file's versioning.
        List<MainFIleData> mainFileData = null;

        // File saving for auto file delection feature
        convertedFileName = (convertedFileName != null) ? convertedFileName : storeConvertedFileTemp(files.get(0));

        // Bar Code Verification core start
        for (MultipartFile file : files) {

            // Runs once per file, and each pass overwrites barcode, format, qrCode and the folder
            // names. After the first pass qrCode holds the formatted barcode, so later files reuse
            // it instead of reading their own.
            logger.info("**** Bar Code Verification Begins*******");
            String barcode = null;

            // Message prefix for every barcode error in this loop; the temp file path is appended
            // so the caller can tell which upload failed.
            String invalidBarcode="Invalid Barcode. convertedFileName ";
            String errorCode="DVE0014,";

            // A caller-supplied qrCode takes priority; reading the barcode from the document is
            // the fallback.
            if (qrCode != null && !"".equals(qrCode)) {
                barcode = qrCode;
            } else {
                try {
                    // Reset before each read. With it false, a failed read in the catch below ends
                    // the upload with error DVE0014.
                    getBarcode = false;
                    MultipartFile temp = file;
                    barcode = readBarCodeService.getBarCodeFromDocumentOld(temp);

                } catch (Exception e) {
                    if (!getBarcode) {
                        getBarcode = true;
                        logger.error("An Error occurred while getting the Barcode form DocumentId :{}", e.getMessage());
                        ErrorId error = new ErrorId(errorCode, invalidBarcode + convertedFileName);
                        throw new DVException(error);
                    } else {
                        barcode = UUID.randomUUID().toString();
                        otherRec = true;
                    }
                }
            }
            // Captured before the folder step, so a later UUID replacement does not change it.
            barcodeOrg = barcode;
            logger.info("bar code is :{}", barcode);

            String format = null;

            // Above 20 whole MB, with a non-empty barcode and when the call is not already a bulk
            // upload, every file goes to bulk processing with the caller's qrCode and a false
            // flag. The response returns at once with fileSize true and nothing is stored here.
            if (totalSizeInMB > 20 && !barcode.equals("") && !isBulkUpload) {
                response.setFileSize(true);
                try {
                    bulkUploadServiceImp.saveBulkDetails(files, urId, qrCode, false);
                } catch (IOException e) {

                    // An IOException from the bulk hand-off is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                logger.info("Bulk upload triggered due to large file size.");
                return response;
            }


            // The classification process is chosen by the configured unique reference; any failure
            // here, including one in formatting, becomes DVE0014.
            try {
                IClassifications classification = classificationFactory.getClasstficationProcess(environmentProperties.getUniqueReference());
                // checking formated barcode
                format = classification.getFormattedBarcode(barcode);
                logger.info("formatted barcode :{}", format);

            } catch (Exception e1) {
                logger.error("An error occurred while getting the classification for UniqueReference {}", environmentProperties.getUniqueReference());
                ErrorId error = new ErrorId(errorCode, invalidBarcode + convertedFileName);
                throw new DVException(error);
            }

            // An empty barcode is rejected only after formatting; it also ends the upload with
            // DVE0014 and the temp file path.
            if (barcode.equals("")) {
                ErrorId error = new ErrorId(errorCode, invalidBarcode + convertedFileName);
                throw new DVException(error);
            }


            // Checking duplication barcode
            mainFileData = getMainFIleData(urId, isUploadByTemplate, format);
            // An existing record for this user with the same formatted reference blocks the upload
            // unless isRevision is set or the local fallback flag is true. With isRevision, the
            // found records drive the versioning further down.
            if (!mainFileData.isEmpty() && !isRevision && !getBarcode) {
                ErrorId error = new ErrorId("DVE0015","Duplicate Document barcode :" + barcode + ":convertedFileName {{" + convertedFileName);
                throw new DVException(error);
            }

            //Final check for the folder Structure

            try {
                // The try turns any failure below into INVALID_BARCODE or INVALID_FOLDER.
                if (barcode == null || "".equals(barcode)) {
                    throw new DVException(ErrorCodes.INVALID_BARCODE);
                }
                IClassifications classification = classificationFactory.getClasstficationProcess(environmentProperties.getUniqueReference());

                // getFolderNew maps the barcode to a slash-separated folder path. A result of
                // Others that differs from the barcode marks the upload as filed in that catch-all
                // folder.
                String folderName = classification.getFolderNew(barcode);
                if (!barcode.equals(folderName) && folderName.equals("Others")) {
                    otherFolder = true;
                }
                // changing barcode into default code
                if (getBarcode && folderName.contains("AF")) {
                    barcode = UUID.randomUUID().toString();
                    logger.info("generated barcode for AF -> {}", barcode);
                }
                // qrCode now holds the formatted barcode; the storage loop stores it as the
                // document's unique reference.
                qrCode = classification.getFormattedBarcode(barcode);

                // Signed documents go one level deeper: a path A/B becomes A/B/Signed, so Signed
                // fills the level after B.
                if (signDoc) {
                    folderName = folderName + "/" + "Signed";
                }
                // Each path segment fills one level: 0 the group, 1 the subgroup, 2 to 5 subgroups
                // 1 to 4, 6 subgroup 5. A non-empty caller name that differs from its segment
                // raises INVALID_FOLDER, and a null or empty one is filled in. Example: path
                // Finance/Invoices with groupName Finance and an empty subGroupName sets
                // subGroupName to Invoices.
                String[] folders = folderName.split("/");

                // An empty first segment, as from a path starting with a slash, leaves the
                // caller's group name untouched.
                if (folders.length > 0 && !"".equals(folders[0])) {
                    if (groupName != null && !"".equals(groupName) && !Objects.equals(groupName, folders[0])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        groupName = folders[0];
                    }
                }

                if (folders.length > 1 && !"".equals(folders[1])) {
                    if (subGroupName != null && !"".equals(subGroupName) && !Objects.equals(subGroupName, folders[1])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        subGroupName = folders[1];

                    }
                }

                if (folders.length > 2 && !"".equals(folders[2])) {
                    if (subGroupName_1 != null && !"".equals(subGroupName_1) && !Objects.equals(subGroupName_1, folders[2])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        subGroupName_1 = folders[2];

                    }
                }

                if (folders.length > 3 && !"".equals(folders[3])) {
                    if (subGroupName_2 != null && !"".equals(subGroupName_2) && !Objects.equals(subGroupName_2, folders[3])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        subGroupName_2 = folders[3];

                    }
                }

                if (folders.length > 4 && !"".equals(folders[4])) {
                    if (subGroupName_3 != null && !"".equals(subGroupName_3) && !Objects.equals(subGroupName_3, folders[4])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        subGroupName_3 = folders[4];

                    }
                }
                if (folders.length > 5 && !"".equals(folders[5])) {
                    if (subGroupName_4 != null && !"".equals(subGroupName_4) && !Objects.equals(subGroupName_4, folders[5])) {
                        throw new DVException(ErrorCodes.INVALID_FOLDER);
                    } else {
                        subGroupName_4 = folders[5];

                    }
                }
                // The seventh segment has no caller counterpart, so it is taken without
                // comparison.
                if (folders.length > 6 && !"".equals(folders[6])) {
                    subGroupName_5 = folders[6];
                }
            } catch (DVException e) {
                logger.error("An Error occurred while building the Folder structure {}", e.getMessage());
                // getErrorId looks up the given code among the exception's error ids and returns
                // null when absent.
                if (e.getErrorId(ErrorCodes.INVALID_BARCODE.getErrorCode()) != null) {

                    throw new DVException(ErrorCodes.INVALID_BARCODE);

                } else if (e.getErrorId(ErrorCodes.INVALID_FOLDER.getErrorCode()) != null) {
                    throw new DVException(ErrorCodes.INVALID_FOLDER);
                }
            } catch (Exception e) {
                logger.error("An Error occurred while getting the barcode :{}", e.getMessage());
                throw new DVException(ErrorCodes.INVALID_BARCODE);

            }

            logger.info("Barcode verification ended.");
        }

        // Bar Code Verification core end

        logger.info("DocumentViewer uploadFile begins...");
        // One entry per stored file, returned in the response.
        List<DocumentFileData> fileDatas = new ArrayList<DocumentFileData>();
        String userId = "";
        String userName = "";
        // A given urId or urName wins; a null one falls back to the logged-in user from
        // LoginUserContextHolder.
        if (urId == null && urName == null && (qrCode == null || "".equals(qrCode))) {
            userId = LoginUserContextHolder.getAppUserID();
            userName = LoginUserContextHolder.getAppUserName();
        } else {
            userId = (urId != null) ? urId : LoginUserContextHolder.getAppUserID();
            userName = (urName != null) ? urName : LoginUserContextHolder.getAppUserName();
        }

        // Group ids are resolved by name only when no id was supplied: the existing group for this
        // user and name, or a newly created one.
        if ((groupId == null || groupId.trim().length() == 0) && (groupName != null && groupName.trim().length() > 0)) {
            groupId = this.getExisitingFileGroup(userId, userName, groupName);
        }
        if ((subGroupId == null || subGroupId.trim().length() == 0) && (subGroupName != null && subGroupName.trim().length() > 0)) {
            // Each deeper level passes the whole chain of names above it to the lookup and to
            // createFileGroup, so a subgroup is identified by its full path, not by its own name
            // alone.
            subGroupId = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, null, null, null, null, null);
        }
        if ((subGroupId_1 == null || subGroupId_1.trim().length() == 0) && (subGroupName_1 != null && subGroupName_1.trim().length() > 0)) {
            subGroupId_1 = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, subGroupName_1, null, null, null, null);
        }
        if ((subGroupId_2 == null || subGroupId_2.trim().length() == 0) && (subGroupName_2 != null && subGroupName_2.trim().length() > 0)) {
            subGroupId_2 = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, subGroupName_1, subGroupName_2, null, null, null);
        }
        if ((subGroupId_3 == null || subGroupId_3.trim().length() == 0) && (subGroupName_3 != null && subGroupName_3.trim().length() > 0)) {
            subGroupId_3 = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, subGroupName_1, subGroupName_2, subGroupName_3, null, null);
        }
        if ((subGroupId_4 == null || subGroupId_4.trim().length() == 0) && (subGroupName_4 != null && subGroupName_4.trim().length() > 0)) {
            subGroupId_4 = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, subGroupName_1, subGroupName_2, subGroupName_3, subGroupName_4, null);
        }
        if ((subGroupId_5 == null || subGroupId_5.trim().length() == 0) && (subGroupName_5 != null && subGroupName_5.trim().length() > 0)) {
            subGroupId_5 = this.getExisitingSubFileGroup(userId, userName, groupName, subGroupName, subGroupName_1, subGroupName_2, subGroupName_3, subGroupName_4, subGroupName_5);
        }

        // One timestamp for all files, used in the collection prefix, metadata, GridFS metadata
        // and the response.
        Date uploadedDate = new Date();


        // Storage loop: each file gets its own record, log entry, stored bytes, Kafka message and
        // possibly mail.
        for (MultipartFile file : files) {

            // A new record per file; nothing here updates an existing record except the revision
            // branch below.
            MainFIleData mainData = new MainFIleData();
            mainData.setFileRefId(fileRefId);
            // The collection prefix joins user id, user name and _year_month of the upload.
            // Example: user id u1 and name ops in month 3 give u1ops_<year>_3, and every prefixed
            // collection for this document, such as ORIGINAL_u1ops_<year>_3, derives from it.
            mainData.setReferenceCollectionName(userId + userName + getDatePrefix(uploadedDate));
            mainData.setUserAccountId(userId);
            mainData.setUserAccountName(userName);
            // The creator is the logged-in user even when urId and urName name another owner.
            mainData.setCreatedById(LoginUserContextHolder.getAppUserID());
            mainData.setCreatedByName(LoginUserContextHolder.getAppUserName());
            // The string "undefined" counts as no expiry, the same as null.
            if (expiryDate != null && !"undefined".equals(expiryDate)) {
                mainData.setExpiryDate(DateUtilis.changeStringToDate(expiryDate));
            }
            //get the Qr value
            if (qrCode != null && !"".equals(qrCode) && isUploadByTemplate) {
                mainData.setDocumentUniqueReference(qrCode);
            } else if (qrCode != null && !"".equals(qrCode)) {
                mainData.setDocumentUniqueReference(qrCode);
            }
            mainData.setIsDeleted(false);
            logger.warn("LinkId: {}", linkId);

            // Total documents available with same documentlinkId
            long linkeddoumentcount = 0;


            // A link id already carried by at least one stored record marks this record as having
            // linked documents.
            if(linkId!=null && !"".equals(linkId)) {

                 linkeddoumentcount = documentListDaoImpl.getCountMainFileDataByLinkId(linkId);

            }

            if (linkeddoumentcount >= 1) {
                mainData.setLinkeddocAvailable(true);
            } else {
                mainData.setLinkeddocAvailable(false);
            }

            mainData.setDocumentLinkId(linkId);
            mainData.setDocumentType(documentType);
            // subgroup is reassigned at each level whose id is set, so it ends as the lookup
            // result for the deepest set id, or null if that lookup found nothing. fileMetaData,
            // the GridFS metadata and folderPath all use that final value.
            FileGroup group = null;
            FileGroup subgroup = null;
            // groupId is either the caller's or the one resolved above; an id with no record
            // leaves the group fields unset.
            if (groupId != null) {
                group = iDocumentViewerDao.getFileGroup(groupId);
                if (group != null) {
                    mainData.setGroupId(group.get_id().toString());
                    mainData.setGroupName(group.getGroupName());
                }
            }
            if (subGroupId != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId);
                if (subgroup != null) {
                    mainData.setSubGroupId(subgroup.get_id().toString());
                    mainData.setSubGroupName(subgroup.getSubGroupName());
                }
            }

            logger.info("sub group 1 :{}", subGroupId_1);
            if (subGroupId_1 != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId_1);
                if (subgroup != null) {
                    logger.info("Subgroup '{}' added to main data.", subgroup.getSubGroupName());
                    mainData.setSubGroupId_1(subgroup.get_id().toString());
                    // Each level copies its own name field from the record (getSubGroupName1 for
                    // level 1, and so on), while the log line prints the plain subgroup name.
                    mainData.setSubGroupName_1(subgroup.getSubGroupName1());
                } else {
                    logger.warn("Subgroup ID 1 is null. Value: {}", subGroupId_1);
                }
            }

            logger.info("Subgroup ID 2: {}", subGroupId_2);
            if (subGroupId_2 != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId_2);
                if (subgroup != null) {
                    logger.info("Subgroup '{}' added to main data.", subgroup.getSubGroupName());
                    mainData.setSubGroupId_2(subgroup.get_id().toString());
                    mainData.setSubGroupName_2(subgroup.getSubGroupName2());
                } else {
                    logger.warn("Subgroup ID 2 is null. Value: {}", subGroupId_2);
                }
            }

            logger.info("Subgroup ID 3: {}", subGroupId_3);
            if (subGroupId_3 != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId_3);
                if (subgroup != null) {
                    logger.info("Subgroup '{}' added to main data.", subgroup.getSubGroupName());
                    mainData.setSubGroupId_3(subgroup.get_id().toString());
                    mainData.setSubGroupName_3(subgroup.getSubGroupName3());
                } else {
                    logger.warn("Subgroup ID 3 is null. Value: {}", subGroupId_3);
                }
            }

            logger.info("Subgroup ID 1: {}", subGroupId_4);
            if (subGroupId_4 != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId_4);
                if (subgroup != null) {
                    logger.info("Subgroup '{}' added to main data.", subgroup.getSubGroupName());
                    mainData.setSubGroupId_4(subgroup.get_id().toString());
                    mainData.setSubGroupName_4(subgroup.getSubGroupName4());
                } else {
                    logger.warn("Subgroup ID 4 is null. Value: {}", subGroupId_4);
                }
            }

            if (subGroupId_5 != null) {
                subgroup = iDocumentViewerDao.getFileGroup(subGroupId_5);
                if (subgroup != null) {
                    logger.info("Subgroup '{}' sign added to main data.", subgroup.getSubGroupName());
                    mainData.setSubGroupId_5(subgroup.get_id().toString());
                    mainData.setSubGroupName_5(subgroup.getSubGroupName5());
                } else {
                    logger.warn("Subgroup ID 5 is null. Value: {}", subGroupId_5);
                }
            }


            // Metadata for the stored file; its name and version may be rewritten by the
            // versioning step below.
            FileMetaData fileMetaData = new FileMetaData();
            fileMetaData.setAccountName(userName);
            // With otherRec the stored name comes from the part of the original name before its
            // first dot, otherwise from the unique reference with slashes turned into dashes.
            // Example: reference AB/12 with original scan.tif gives AB-12.tif, or AB-12.pdf when
            // fileConverted is set.
            fileMetaData.setFileName(
                    (otherRec) ? convertFileNametoReference(file.getOriginalFilename().split("\\.")[0], file.getOriginalFilename(), fileConverted) : convertFileNametoReference(mainData.getDocumentUniqueReference(), file.getOriginalFilename(),fileConverted)
            );
            fileMetaData.setFileSize(file.getSize());
            // Starts as the client's declared content type and is replaced below by the type
            // derived from the file name.
            fileMetaData.setFileType(file.getContentType());
            // An empty original name falls back to the generated name, so the type lookup below
            // still finds an extension.
            fileMetaData.setOrgFileName(file.getOriginalFilename().equals("") ? fileMetaData.getFileName() : file.getOriginalFilename());
            fileMetaData.setBarcodeTemplateId(barcodeTemplateId);
            fileMetaData.setOcrTemplateId(ocrTemplateId);
            if (group != null) {
                fileMetaData.setGroupId(group.get_id().toString());
                fileMetaData.setGroupName(group.getGroupName());
            }
            if (subgroup != null) {
                fileMetaData.setSubGroupId(subgroup.get_id().toString());
                fileMetaData.setSubGroupName(subgroup.getSubGroupName());
            }

            // The content type comes from the original name's extension; an extension
            // FileContentTypeEnum does not know ends the upload with INVALID_FILE_TYPE.
            if (FileContentTypeEnum.getContentTypeByFileName(fileMetaData.getOrgFileName()) != null) {

                fileMetaData.setFileType(FileContentTypeEnum.getContentTypeByFileName(fileMetaData.getOrgFileName()));
            } else {
                throw new DVException(ErrorCodes.INVALID_FILE_TYPE);
            }

            // Tags are copied into a fresh list only when a barcode is set; otherwise fileMetaData
            // keeps no tag list.
            if (barcodeOrg != null && !"".equals(barcodeOrg)) {
                List<String> metaTag = new ArrayList<String>();
                if (tags != null && !tags.isEmpty()) {
                    metaTag.addAll(tags);
                }
                fileMetaData.setTags(metaTag);
            }
            fileMetaData.setUploadedDate(uploadedDate);
            mainData.setFileMetaData(fileMetaData);
            // Marks the stored bytes as not compressed by this step.
            mainData.setCompressed(false);

            logger.info(mainData.getDocumentLinkId());

            // Exactly one earlier record: that record is renamed to version 1 and the new one to
            // version 2. Example: stored AB-12.pdf becomes V1_AB-12.pdf and the new file
            // V2_AB-12.pdf. The old record changes only in memory here and is saved only through
            // the revision branch below.
            if (mainFileData != null && mainFileData.size() == 1) {

                for (MainFIleData oldversionfiles : mainFileData) {

                    FileMetaData versionData = oldversionfiles.getFileMetaData();
                    // For signed uploads the older record keeps its name and version number.
                    if (signDoc == false) {
                        versionData.setFileName(fileNameConverstion(versionData.getFileName(), 1, signDoc));
                        versionData.setOrgFileName(fileNameConverstion(versionData.getOrgFileName(), 1, signDoc));
                        versionData.setVersionNumber(1);
                    }
                    oldversionfiles.setFileMetaData(versionData);
                }
                mainData.getFileMetaData().setFileName(fileNameConverstion(mainData.getFileMetaData().getFileName(), 2, signDoc));
                // The original name passes through convertStringFileName first, which changes it
                // only when it contains slashes.
                mainData.getFileMetaData().setOrgFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getOrgFileName()), 2, signDoc));
                mainData.getFileMetaData().setVersionNumber(2);
            } else if (mainFileData != null && mainFileData.size() > 1) {

                Integer versionNumber = getVersionNumber(mainFileData);

                if (versionNumber == null) {

                    versionNumber = 1;

                } else {
                    versionNumber = versionNumber + 1;
                }

                mainData.getFileMetaData().setFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getFileName()), versionNumber, signDoc));
                mainData.getFileMetaData().setOrgFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getOrgFileName()), versionNumber, signDoc));
                mainData.getFileMetaData().setVersionNumber(versionNumber);


            }
            // A revision takes over the file list of the record flagged as latest, clears that
            // record's list and flag, and saves it. It then numbers itself size plus one,
            // overriding the number set above; e.g. three earlier records give version 4.
            if (isRevision) {
                for (MainFIleData oldversionfiles : mainFileData) {

                    if (oldversionfiles.getLatestVersion() == true) {
                        mainData.setMainfiledata(oldversionfiles.getMainfiledata());
                        oldversionfiles.setMainfiledata(new ArrayList<>());
                        oldversionfiles.setLatestVersion(false);
                        int mainFileDataSize = mainFileData.size();
                        mainData.setVersionNo(mainFileDataSize + 1);
                        mainData.getFileMetaData().setVersionNumber(mainFileDataSize + 1);
                        iDocumentViewerDao.saveMainData(oldversionfiles);
                    }
                }

            }

            // The record is saved before the bytes because its generated id becomes the documentId
            // in the file metadata, the S3 key and the Kafka message.
            mainData = iDocumentViewerDao.saveMainData(mainData);
            // Writes the UPLOAD entry that getCommentHistory later lists.
            this.saveDrawingLogs(mainData, null, ChangesLogEnnum.UPLOAD.getDescription());


            DBObject metaData = new BasicDBObject();
            // The file-server folder is built from at most the group name and the final subgroup's
            // name, e.g. Finance/Invoices.
            String folderPath = "";

            metaData.put("tags", tags);
            metaData.put("accountName", userName);
            if (group != null) {
                metaData.put("groupName", group.getGroupName());
                metaData.put("groupId", group.get_id().toString());
                folderPath = group.getGroupName();
            }
            if (subgroup != null) {
                metaData.put("subGroupName", subgroup.getSubGroupName());
                metaData.put("subGroupId", subgroup.get_id().toString());
                folderPath = folderPath + "/" + subgroup.getSubGroupName();
            }
            // The stored name carries the version prefix set above, so the GridFS metadata and the
            // file server both use the versioned name.
            metaData.put("fileName", mainData.getFileMetaData().getFileName());
            metaData.put("fileType", FileContentTypeEnum.getContentTypeByFileName(file.getOriginalFilename()));
            metaData.put("fileSize", file.getSize());
            metaData.put("documentId", mainData.get_id().toString());
            metaData.put("uploadedDate", uploadedDate);
            // One stream is opened per file; the GridFS and S3 branches read it, while the
            // file-server branch converts the MultipartFile separately.
            InputStream inputstream = null;
            try {
                logger.info("file path - {}", file.getName());
                inputstream = file.getInputStream();
            } catch (IOException e) {
                logger.error("DocumentViewer uploadFile: Error while inputstream. ", e);
                throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
            }

            // Type 1 writes to both GridFS and the file server, type 3 only to GridFS, type 2 only
            // to the file server and type 4 only to S3.
            if (environmentProperties.getDatabaseType() == 3 || environmentProperties.getDatabaseType() == 1) { //db mongo + file storage
                // The GridFS file name is the versioned original name; createDocumentSessionId
                // later takes the document type from its extension.
                iDocumentViewerDao.saveGridFsFile(inputstream, metaData, fileMetaData.getOrgFileName(), FileContentTypeEnum.getContentTypeByFileName(file.getOriginalFilename()), "ORIGINAL_" + mainData.getReferenceCollectionName());
            }

            if (environmentProperties.getDatabaseType() == 2 || environmentProperties.getDatabaseType() == 1) { //file storage
                try {
                    // The file server receives a copy named after the generated file name inside
                    // the folder path built above.
                    iFileServerDaoImpl.updatedSaveFile(FileRetrivingHelperUtils.convertMultiPartFileToFile(file, metaData.get("fileName").toString()), folderPath);
                } catch (JSchException | SftpException | IOException e) {
                    logger.error("Failed to save the document due to {}", e);
                    throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
                }
            }
            if (environmentProperties.getDatabaseType() == 4) {
                try {
                    // S3 stores the object under the record id, which createDocumentSessionId
                    // later keeps as orgFileName for reading it back.
                    s3BucketDao.saveFile(inputstream, metaData, mainData.get_id().toString());
                } catch (IOException e) {
                    logger.error("An Error occured while saving the data to the S3 bucket {}", e.getMessage());
                    throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
                }
            }


            // Entry returned to the caller for this file, carrying the record id the viewer needs
            // for a session.
            DocumentFileData fileData = new DocumentFileData();
            fileData.setDocumentId(mainData.get_id().toString());
            fileData.setDocumentName(mainData.getFileMetaData().getFileName());
            fileData.setDocumentSize(file.getSize());
            fileData.setUploadedDate(dateIntoString(uploadedDate));
            String orgFileName = file.getOriginalFilename();
            // The document type is the text after the last dot; a name without a dot gives the
            // whole name.
            String[] filename = new String[0];
            if (orgFileName != null) {
                filename = orgFileName.split("\\.");
            }
            String fileType = filename[filename.length - 1];
            fileData.setDocumentType(fileType);
            fileDatas.add(fileData);
            // The message carries only the record id and collection prefix, enough for a consumer
            // to locate the stored original.
            DocumentDetail kafkaConvertion = new DocumentDetail();
            kafkaConvertion.setDocumentId(mainData.get_id().toString());
            kafkaConvertion.setCollectionPrefixName(mainData.getReferenceCollectionName());
            logger.info("maindata id :{}", mainData.get_id().toString());
            logger.info("maindataCollection name :{}", mainData.getReferenceCollectionName());
            if (environmentProperties.getKafkaEnable())
                producerService.send(kafkaConvertion);
            //After File Upload Email sent to the Respective user

            if (environmentProperties.getUniqueReference().equals("Common") && !barcodeOrg.contains("kyc")) {

                // Mail goes out only for the Common unique reference and for barcodes that do not
                // contain kyc. It runs asynchronously, so a mail failure does not fail the upload.
                sendMailAsync(fileData.getDocumentId(),group.getGroupName());  // Async implementation
            }


        }

        // auto delete for temp converted file
        try {
            // Removes the temp copy from storeConvertedFileTemp, or the path the caller passed in;
            // a failed delete is ignored.
            File file = new File(convertedFileName);
            if (file.delete()) {
                logger.info("Temp file deleted successfully, file name - {}", convertedFileName);
            }
        } catch (Exception e) {
            logger.info("converted file not exists");
        }

        // groupName and subGroupName here are the values after the last folder pass, not the
        // request values.
        response.setAccountName(userName);
        response.setGroupName(groupName);
        response.setTags(tags);
        response.setFileDatas(fileDatas);
        response.setUploadedDate(dateIntoString(uploadedDate));
        response.setSubGroupName(subGroupName);
        response.setOtherFolder(otherFolder);
        // false marks a normal upload, as opposed to the bulk hand-off above.
        response.setFileSize(false);

        logger.info("DocumentViewer uploadFile: completed successfully");
        return response;

    }

    /**
     * Finds existing records for this user whose unique reference equals the formatted barcode.
     * For template uploads only the last path segment is compared: format A/B/C queries C.
     */
    public List<MainFIleData> getMainFIleData(String urId, boolean isUploadByTemplate, String format) {
        logger.info("isUploadByTemplate is {}", isUploadByTemplate);

        if (isUploadByTemplate) {
            format = updateFileNameForTemplate(format);
        }

        List<MainFIleData> mainFileData = documentListDaoImpl.getMainFileDataByUniqueReferenceId(format, urId);

        return mainFileData;
    }

    /**
     * Takes the last element of the list, since reduce keeps the second of each pair, and reads
     * its file-metadata version first and its versionNo second. An empty list gives a new
     * MainFIleData and so null.
     */
    private Integer getVersionNumber(List<MainFIleData> mainFileData) {
        MainFIleData lastFileData = mainFileData.stream().reduce((first, second) -> second).orElse(new MainFIleData());
        Integer num = null;
        if (lastFileData.getFileMetaData() != null) {
            num = lastFileData.getFileMetaData().getVersionNumber();
        }
        if (num == null) {
            num = lastFileData.getVersionNo();
        }
        return num;
    }


    /**
     * Returns the text after the last slash. split drops trailing empty strings, so A/B/ also
     * gives B.
     */
    public String updateFileNameForTemplate(String qrCode) {
        // Return early if qrCode is null or empty
        if (qrCode == null || qrCode.isEmpty()) {
            return null;
        }

        // Split the input string by "/" to handle folder paths
        String[] segments = qrCode.split("/");

        // Return the last segment as the filename
        return segments[segments.length - 1];
    }

    /**
     * Runs on the CompletableFuture default async executor. An IOException is wrapped and ends
     * that task without reaching the caller.
     */
    private void sendMailAsync(String docId, String refId) {
        CompletableFuture.runAsync(() -> {
            try {
                sendMail(docId,refId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Replaces the annotated PDF of one session document. The old ANNOTED_ file is looked up
     * first, the new one saved, and the old one then removed by its id, so the collection is not
     * left without a copy while the new one is written.
     */
    @Override
    public void saveAnnotedpdf(MultipartFile annotedPdfFile, String sessionId, Integer position)
            throws DVException {
        logger.info("DocumentViewer saveAnnotedpdf begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer saveAnnotedpdf: Session is null.");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        // position indexes the session's document list; a value outside it throws
        // IndexOutOfBoundsException.
        SessionInnerData innerData = session.getDocuments().get(position);

        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ANNOTED_" + innerData.getCollectionPrefix(),
                innerData.getDocumentId());

        DBObject metaData = new BasicDBObject();
        metaData.put("fileName", innerData.getDocumentName());
        metaData.put("fileType", innerData.getDocumentType());
        metaData.put("fileSize", annotedPdfFile.getSize());
        metaData.put("documentId", innerData.getDocumentId());
        InputStream inputStream;
        try {
            inputStream = annotedPdfFile.getInputStream();
        } catch (IOException e) {
            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }
        // The annotated copy is stored under the document's display name with a PDF content type,
        // whatever the document type.
        iDocumentViewerDao.saveGridFsFile(inputStream, metaData, innerData.getDocumentName(), "application/pdf",
                "ANNOTED_" + innerData.getCollectionPrefix());
        if (file != null) {
            iDocumentViewerDao.removeGridFsFile((ObjectId) file.getId(), "ANNOTED_" + innerData.getCollectionPrefix());
        }
        logger.info("DocumentViewer saveAnnotedpdf: completed successfully");
    }

    /**
     * Stores drawing JSON for a session document. The DocumentDrawings record is created or reused
     * and saved first, because its id names the GridFS file that holds the data. Every call, with
     * or without data, adds an EDIT log.
     */
    @Override
    public void saveDrawings(String data, String documentSessionId, Integer position) throws DVException {
        logger.info("DocumentViewer saveDrawings begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(documentSessionId);
        if (session == null) {
            logger.error("DocumentViewer saveDrawings: Session is null");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        DocumentDrawings drawing = new DocumentDrawings();
        DocumentDrawings existingDrawing = iDocumentViewerDao.getDocumentDrawing(innerData.getDocumentId(),
                "DRAWINGS_" + innerData.getCollectionPrefix());
        // Reusing the existing record keeps its id stable, so the GridFS file keyed by that id can
        // be replaced in place.
        if (existingDrawing != null) {
            drawing = existingDrawing;
        }
        drawing.setDocumentId(innerData.getDocumentId());
        drawing.setType(innerData.getDocumentType());
        drawing.setCollectionPrefix("DRAWINGS_" + innerData.getCollectionPrefix());
        iDocumentViewerDao.saveDocumentDrawings(drawing, "DRAWINGS_" + innerData.getCollectionPrefix());
        if (data != null) {

            // The previous drawings file is removed before the new one is written, so at most one
            // file per drawing record is found by loadDrawings.
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("DRAWINGS_" + innerData.getCollectionPrefix(),
                    drawing.get_id().toHexString());
            if (file != null) {
                iDocumentViewerDao.removeGridFsFile((ObjectId) file.getId(), "DRAWINGS_" + innerData.getCollectionPrefix());
            }
            DBObject metaData = new BasicDBObject();
            metaData.put("fileName", innerData.getDocumentName());
            metaData.put("fileType", innerData.getDocumentType());
            metaData.put("documentId", drawing.get_id().toHexString());
            // The JSON text is stored as GridFS bytes; loadDrawings and drawOnFiles decode it back
            // as UTF-8.
            InputStream inputStream = new ByteArrayInputStream(data.getBytes());
            iDocumentViewerDao.saveGridFsFile(inputStream, metaData, innerData.getDocumentName(), "application/pdf",
                    "DRAWINGS_" + innerData.getCollectionPrefix());

        }


        logger.info("DocumentViewer saveDrawings: Log saving started");
        // Also copies the data to the DRAWINGS_LOGS collection, which getSelectedDrawings reads.
        this.saveDrawingLogs(innerData, data, ChangesLogEnnum.EDIT.getDescription());
        logger.info("DocumentViewer saveDrawings: Log saving Completed");
        logger.info("DocumentViewer saveDrawings: completed successfully");

    }

    /**
     * Audit entries share the drawing-log store but get a random UUID as document id and type
     * Audit. convertDocumentLogsToAuditLogs then finds no record for them and uses the stored
     * document name.
     */
    @Override
    public void saveAuditLog(AuditLog auditLog) {
        DocumentDrawingLogs drawingLog = new DocumentDrawingLogs();
        drawingLog.setDocumentId(UUID.randomUUID().toString());
        drawingLog.setDescrption(auditLog.getDescription());
        drawingLog.setModifieldData(LocalDateTime.now());
        drawingLog.setUserName(auditLog.getUserName());
        drawingLog.setDocumentName(auditLog.getDocumentName());
        drawingLog.setType("Audit");
        iDocumentViewerDao.saveDocumentDrawingLogs(drawingLog);
    }


    /**
     * Upload-time log: the type is the content type from the file metadata and the user name comes
     * from the login context.
     */
    private void saveDrawingLogs(MainFIleData innerData, String data, String description) {
        DocumentDrawingLogs drawinglog = new DocumentDrawingLogs();
        drawinglog.setDocumentId(innerData.get_id().toString());
        drawinglog.setData(data);
        drawinglog.setType(innerData.getFileMetaData().getFileType());
        drawinglog.setModifieldData(LocalDateTime.now());
        drawinglog.setUserName(LoginUserContextHolder.getAppUserName());
        drawinglog.setDescrption(description);
        drawinglog.setDocumentName(innerData.getFileMetaData().getFileName());
        iDocumentViewerDao.saveDocumentDrawingLogs(drawinglog);
    }

    /**
     * Session-time log: the type is the session's document type, and the user name is read from
     * the user record and left unset when no user is found.
     */
    private void saveDrawingLogs(SessionInnerData innerData, String data, String description) throws DVException {
        Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());

        DocumentDrawingLogs drawinglog = new DocumentDrawingLogs();
        drawinglog.setDocumentId(innerData.getDocumentId());
        drawinglog.setData(data);
        drawinglog.setDocumentId(innerData.getDocumentId());
        drawinglog.setType(innerData.getDocumentType());
        drawinglog.setModifieldData(LocalDateTime.now());
        if (loggedInUser != null)
            drawinglog.setUserName(loggedInUser.getUsername());


        drawinglog.setDescrption(description);
        drawinglog.setCollectionPrefix(innerData.getCollectionPrefix());

        iDocumentViewerDao.saveDocumentDrawingLogs(drawinglog);

        // With data, a copy goes to DRAWINGS_LOGS plus the prefix, with no underscore after LOGS.
        // The new copy is saved before the previous one for this document is removed, so the
        // collection keeps only the latest copy per document.
        if (data != null) {
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("DRAWINGS_LOGS" + innerData.getCollectionPrefix(),
                    innerData.getDocumentId());
            DBObject metaData = new BasicDBObject();
            metaData.put("fileName", innerData.getDocumentName());
            metaData.put("fileType", innerData.getDocumentType());
            metaData.put("documentId", innerData.getDocumentId());
            InputStream inputStream = new ByteArrayInputStream(data.getBytes());
            iDocumentViewerDao.saveGridFsFile(inputStream, metaData, innerData.getDocumentName(), "application/pdf",
                    "DRAWINGS_LOGS" + innerData.getCollectionPrefix());
            if (file != null) {
                iDocumentViewerDao.removeGridFsFile((ObjectId) file.getId(), "DRAWINGS_LOGS" + innerData.getCollectionPrefix());
            }

        }


    }

    /**
     * For a digital-sign session, the first document of the first session list is used and
     * position is ignored; otherwise position selects the document. Returns null when no drawing
     * was saved.
     */
    @Override
    public DocumentDrawings loadDrawings(String documentSessionId, Integer position, Boolean digiSign)
            throws DVException, IOException {
        logger.info("DocumentViewer loadDrawings begins...");
        SessionInnerData innerData = null;
        if (digiSign) {

            DigiSignSession session = digiSignRep.getDigiSignSessionById(documentSessionId);
            if (session == null) {
                logger.error("DocumentViewer loadDrawings: Session is null");
                throw new DVException(ErrorCodes.SESSION_EXPIRED);
            }
            innerData = session.getDocumentSessionList().get(0).getDocuments().get(0);
        } else {
            DocumentSession session = iDocumentViewerDao.getDocumentSession(documentSessionId);
            if (session == null) {
                logger.error("DocumentViewer loadDrawings: Session is null");
                throw new DVException(ErrorCodes.SESSION_EXPIRED);
            }
            innerData = session.getDocuments().get(position);
        }

        DocumentDrawings existingDrawing = iDocumentViewerDao.getDocumentDrawing(innerData.getDocumentId(),
                "DRAWINGS_" + innerData.getCollectionPrefix());

        if (existingDrawing != null) {
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("DRAWINGS_" + innerData.getCollectionPrefix(),
                    existingDrawing.get_id().toHexString());
            if (file != null) {
                // The stored drawing bytes are decoded like any stored file and read as UTF-8
                // JSON.
                byte[] byteData = getDecryptedAndUncompressedFile(file.getInputStream());
                String retrievedData = new String(byteData, StandardCharsets.UTF_8);
                // Data already held on the record wins; the GridFS copy only fills it when it is
                // null.
                if (existingDrawing.getData() == null) {
                    existingDrawing.setData(retrievedData);
                }
            }

        }
        logger.info("DocumentViewer loadDrawings: completed successfully");
        return existingDrawing;
    }

    /**
     * Builds a viewer session over the requested document ids. The stored file decides each
     * document's type (its extension) and the collection the viewer reads: CONVERTED_ for types
     * listed in unsupportedDocumentContentTypes, else ZIPPED_ when only a zipped copy exists, else
     * ORIGINAL_. Ids whose type has no thumbnail entry are skipped and reported back.
     */
    @Override
    public DocumentSessionResponse createDocumentSessionId(SessionCreateRequest request, LocalDateTime expiryDate)
            throws DVException {
        logger.info("DocumentViewer createDocumentSessionId begins...");

        String invalidFile = "Invalid file------ ";
        List<String> documentIds = new ArrayList<String>();
        documentIds.addAll(request.getDocumentIds());
        DocumentSession session = new DocumentSession();
        List<SessionInnerData> documents = new ArrayList<SessionInnerData>();
        Integer position = 0;
        boolean zipped = false;
        List<String> unSupportedDocumentIds = new ArrayList<String>();
        for (String docId : documentIds) {
            // Reset per document so one zipped document does not mark the next.
            zipped = false;
            MainFIleData data = iDocumentViewerDao.getMainFileDataById(docId);
            SessionInnerData innerData = new SessionInnerData();

            // GridFS lookup order is ORIGINAL_, then CONVERTED_, then ZIPPED_. A document found in
            // none of them aborts the whole session with RETRIVE_FILE_ERROR.
            if (environmentProperties.getDatabaseType() == 3 || environmentProperties.getDatabaseType() == 1) { //mongo db
                GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + data.getReferenceCollectionName(), docId);
                if (file == null) {

                    file = iDocumentViewerDao.getGridFsFileByQuery("CONVERTED_" + data.getReferenceCollectionName(), docId);

                    if (file == null) {
                        file = iDocumentViewerDao.getGridFsFileByQuery("ZIPPED_" + data.getReferenceCollectionName(), docId);
                        if (file == null) {
                            logger.error("DocumentViewer loadDrawings: No file found.");
                            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                        } else {
                            zipped = true;
                        }
                    }
                }

                // A name such as report.docx.zip gives the type docx, because a final zip with
                // more than two dot parts steps back one; archive.zip stays zip.
                String[] filename = file.getFilename().split("\\.");
                String fileType = filename[filename.length - 1];

                if (filename.length > 2 && fileType.equals("zip")) {
                    fileType = filename[filename.length - 2];
                }

                // An extension with no thumbnail entry marks the document unsupported; it gets no
                // position and no session entry.
                if (fileType == null || ThumbnailEnum.getThumbnailPathByFileType(fileType) == null) {
                    logger.error(invalidFile, fileType);
                    unSupportedDocumentIds.add(docId);
                    continue;
                }
                innerData.setDocumentId(docId);
                innerData.setDocumentType(fileType.toLowerCase());
                innerData.setPosition(position);
                // For one specific unique reference the viewer shows the stored file name;
                // otherwise the uploader's original name.
                if (environmentProperties.getUniqueReference().equals("Afnic")) {
                    innerData.setDocumentName(file.getFilename());
                } else {
                    innerData.setDocumentName(data.getFileMetaData().getOrgFileName());
                }
                innerData.setCollectionPrefix(data.getReferenceCollectionName());
                // Judged by the content type of the GridFS file found above, so a ZIPPED_ hit is
                // judged by the zip's stored type.
                if (unsupportedDocumentContentTypes.get(file.getContentType()) != null
                        && unsupportedDocumentContentTypes.get(file.getContentType()) == true) {
                    innerData.setCollectionName("CONVERTED_" + data.getReferenceCollectionName());
                } else if (zipped) {
                    innerData.setCollectionName("ZIPPED_" + data.getReferenceCollectionName());
                } else {
                    innerData.setCollectionName("ORIGINAL_" + data.getReferenceCollectionName());
                }
                // Positions count only accepted documents, so they stay contiguous from 0 and
                // match the indexes the getters use.
                position++;
                documents.add(innerData);

            }
            // Type 1 is not in this branch, so type 1 documents are read only through the GridFS
            // branch above.
            if (environmentProperties.getDatabaseType() == 2) { //file storage
                String path = documentUtilis.getFolderPathFromDocumentId(docId);
                File file = null;
                try {
                    // The file is fetched under the record's generated file name from the folder
                    // derived from the document id.
                    file = iFileServerDaoImpl.retriveFileFromServer(path, data.getFileMetaData().getFileName());

                } catch (Exception e) {
                    logger.error("{} {}", "Error while retrieving document due to,", e.getMessage(), e);
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }
                if (file == null) {
                    logger.error("DocumentViewer loadDrawings: No file found.");
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }
                String[] filename = file.getName().split("\\.");
                String fileType = filename[filename.length - 1];
                if (fileType == null || ThumbnailEnum.getThumbnailPathByFileType(fileType) == null) {
                    logger.error(invalidFile, fileType);
                    unSupportedDocumentIds.add(docId);
                    continue;
                }
                innerData.setDocumentId(docId);
                innerData.setDocumentType(fileType.toLowerCase());
                innerData.setPosition(position);
                if (environmentProperties.getUniqueReference().equals("Afnic")) {
                    innerData.setDocumentName(file.getName());
                } else {
                    innerData.setDocumentName(data.getFileMetaData().getOrgFileName());
                }
                innerData.setCollectionPrefix(data.getReferenceCollectionName());
                // The generated name is kept as orgFileName because getDocumentData and the
                // download methods fetch the file-server copy under that name.
                innerData.setOrgFileName(data.getFileMetaData().getFileName());
                // A plain File has no content type, so it is derived from the file name before the
                // lookup.
                if (unsupportedDocumentContentTypes.get(FileContentTypeEnum.getContentTypeByFileName(file.getName())) != null
                        && unsupportedDocumentContentTypes.get(FileContentTypeEnum.getContentTypeByFileName(file.getName())) == true) {
                    innerData.setCollectionName("CONVERTED_" + data.getReferenceCollectionName());
                } else if (zipped) {
                    innerData.setCollectionName("ZIPPED_" + data.getReferenceCollectionName());
                } else {
                    innerData.setCollectionName("ORIGINAL_" + data.getReferenceCollectionName());
                }
                position++;
                documents.add(innerData);

            }
            // For S3 the record id is the object key, so it is kept as orgFileName. The stream is
            // opened only to confirm the object exists.
            if (environmentProperties.getDatabaseType() == 4) {
                InputStream stream = null;
                try {
                    stream = s3BucketDao.getFileByFileName(data.get_id().toString());
                } catch (Exception e) {
                    logger.error("{} {}", "Error while retrieving document due to,", e);
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }
                if (stream == null) {
                    logger.error("DocumentViewer loadDrawings: No file found.");
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }
                // Type and content type come from the record's metadata rather than the stored
                // object.
                String[] filename = data.getFileMetaData().getFileName().split("\\.");
                String fileType = filename[filename.length - 1];
                if (fileType == null || ThumbnailEnum.getThumbnailPathByFileType(fileType) == null) {
                    logger.error(invalidFile, fileType);
                    unSupportedDocumentIds.add(docId);
                    continue;
                }
                innerData.setDocumentId(docId);
                innerData.setDocumentType(fileType.toLowerCase());
                innerData.setPosition(position);
                if (environmentProperties.getUniqueReference().equals("Afnic")) {
                    innerData.setDocumentName(data.getFileMetaData().getFileName());
                } else {
                    innerData.setDocumentName(data.getFileMetaData().getOrgFileName());
                }

                innerData.setCollectionPrefix(data.getReferenceCollectionName());
                innerData.setOrgFileName(data.get_id().toString());

                if (unsupportedDocumentContentTypes.get(data.getFileMetaData().getFileType()) != null
                        && unsupportedDocumentContentTypes.get(data.getFileMetaData().getFileType()) == true) {
                    innerData.setCollectionName("CONVERTED_" + data.getReferenceCollectionName());
                } else if (zipped) {
                    innerData.setCollectionName("ZIPPED_" + data.getReferenceCollectionName());
                } else {
                    innerData.setCollectionName("ORIGINAL_" + data.getReferenceCollectionName());
                }
                position++;
                documents.add(innerData);

            }

        }


        // Expiry defaults to three days. A caller value more than ten days ahead is rejected; any
        // earlier value is stored as given.
        LocalDateTime fromDate = LocalDateTime.now();
        if (expiryDate == null) {
            expiryDate = LocalDateTime.now().plusDays(3); // Default 3 days
        } else {
            // Validate max allowed date
            LocalDateTime maxAllowedExpiry = LocalDateTime.now().plusDays(10);
            if (expiryDate.isAfter(maxAllowedExpiry)) {
                throw new DVException("Expiry date cannot exceed 10 days from now");
            }
        }

        // Set expiry in session
        session.setCreatedDateAndTime(fromDate);
        session.setExpirationDateAndTime(expiryDate);
        session.setIsDownloadRequired(request.getShowDownloadOption());
        session.setIsPrintEnable(request.getShowPrintOption());
        session.setIsSendEmailEnable(request.getShowSendMailOption());
        session.setIsAnnotationEnabled(request.getShowAnnotations());
        // The configured validity is stored alongside the explicit expiry.
        session.setValidity(environmentProperties.getSessionExpirationTime());
        session.setDocuments(documents);
        // A session is saved even when every id was unsupported; its document list is then empty.
        session = iDocumentViewerDao.saveDocumentSession(session);
        DocumentSessionResponse response = new DocumentSessionResponse();
        response.setDocumentSessionId(session.get_id().toString());
        // Set expiration time from session
        response.setExpirationTime(expiryDate.toString());
        response.setIsDownloadRequired(session.getIsDownloadRequired());
        response.setIsPrintEnabled(session.getIsPrintEnable());
        response.setIsSendEmailEnabled(session.getIsSendEmailEnable());
        response.setIsAnnotationEnabled(session.getIsAnnotationEnabled());
        response.setUnSupportedDocumentsInViewer(unSupportedDocumentIds);

        logger.info("DocumentViewer createDocumentSessionId: completed successfully");
        return response;
    }

    @Override
    public DocumentSessionResponse createDocumentSessionDown(SessionCreateRequest request) throws DVException {

        return null;
    }

    /**
     * Returns the bytes the viewer shows for one session document. With a page number and a real
     * search term it returns one highlighted page, or an empty result for page 0. Otherwise
     * file-server and S3 bytes are decoded, while GridFS prefers the annotated copy (with drawings
     * over it when its type allows), then the session collection, then the ZIPPED_ copy. A VIEWED
     * log is written on the file-server and plain GridFS paths.
     */
    @Override
    public byte[] getDocumentData(String sessionId, Integer position, HttpServletResponse response, Integer pageno,
                                  String searchterm) throws DVException, IOException {

        long getDocumentRetrivalTime = System.currentTimeMillis();
        logger.info("DocumentViewer getDocumentData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        long timeTakenAfterRetrivalSession = System.currentTimeMillis();
        logger.info("Time taken for the Session: {} ", (timeTakenAfterRetrivalSession - getDocumentRetrivalTime), "ms");

        if (session == null) {
            logger.error("DocumentViewer getDocumentData: Session is null");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);

        }


        long innerDateStartTime = System.currentTimeMillis();
        // position indexes the session's document list; a value outside it throws.
        SessionInnerData innerData = session.getDocuments().get(position);

        long innerDataEndTime = System.currentTimeMillis();
        logger.info("inner data time retriving time {} ms", innerDataEndTime - innerDateStartTime);

        InputStream inputStream = null;
        byte[] inputByte = null;
        // The string "null" counts as no search term, as do null and the empty string.
        if (pageno != null && searchterm != null && !"".equals(searchterm) && !"null".equals(searchterm)) {

            long gridFsFileStartTime = System.currentTimeMillis();
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(),
                    innerData.getDocumentId());


            // When the session collection has no file the ZIPPED_ copy is read. Both paths pass
            // the decoded bytes through unzipByteArray, which returns bytes holding no zip entry
            // unchanged.
            if (file == null) {
                String zippedName = innerData.getCollectionName().replace("ORIGINAL_", "ZIPPED_");

                file = iDocumentViewerDao.getGridFsFileByQuery(zippedName,
                        innerData.getDocumentId());
                inputByte = getDecryptedAndUncompressedFile(file.getInputStream());
                inputByte = unzipByteArray(inputByte);
            } else {
                inputStream = file.getInputStream();
                inputByte = getDecryptedAndUncompressedFile(inputStream);
                inputByte = unzipByteArray(inputByte);
            }

            long gridFsFileEndTime = System.currentTimeMillis();
            logger.info("GridFsDbFile collecting Time {} ms", gridFsFileEndTime - gridFsFileStartTime);

            try {
                File targetFile = null;
                // Page 0 skips the PDF copy. getHighlightedPage then gets a .txt path and opens an
                // empty placeholder, so page 0 yields an empty byte array.
                if (pageno != 0) {
                    // A random name keeps concurrent requests from writing the same temp PDF.
                    targetFile = new File(environmentProperties.getConvertionPath() + "highlight" + UUID.randomUUID() + ".pdf");
                    copyInputStreamToFile(inputByte, targetFile);

                } else {
                    targetFile = new File(environmentProperties.getConvertionPath() + "highlight.txt");
                }

                Map<File, InputStream> filewithstream = getHighlightedPage(targetFile, pageno, searchterm);
                // The temp input is deleted as soon as the highlighted page has been produced.
                Files.deleteIfExists(targetFile.toPath());
                // The map holds one entry when highlighting succeeded. An empty map, from an error
                // inside getHighlightedPage, makes get() throw NoSuchElementException.
                File fileName = filewithstream.keySet().stream().findFirst().get();
                byte[] value = IOUtils.toByteArray(filewithstream.get(fileName));

                try {
                    filewithstream.get(fileName).close();
                } catch (IOException e) {
                    logger.error("Failed to close file stream for: {}", fileName.getName(), e);
                }
                // getHighlightedPage already tries to delete its output file; this second attempt
                // runs only if the file still exists.
                if (fileName.exists()) {
                    boolean isDeleted = fileName.delete();
                    if (isDeleted) {
                        logger.info("Successfully deleted file: {}", fileName.getName());
                    } else {
                        logger.error("Failed to delete file: {}", fileName.getName());
                    }
                }

                return value;
            } catch (IOException e) {

                // On an I/O error the highlight is abandoned and the method continues to the
                // normal read below.
                logger.error("Error : {}", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close(); // Explicitly close the stream
                    } catch (IOException e) {
                        logger.error("Failed to close input stream: {}", e.getMessage());
                    }
                }
            }
        }


        // Non-GridFS storage: the file-server copy is read under orgFileName from the document's
        // folder, and the S3 object under orgFileName, which holds the record id.
        if (environmentProperties.getDatabaseType() != 3 && environmentProperties.getDatabaseType() != 1) {
            if (environmentProperties.getDatabaseType() == 2) {
                String path = documentUtilis.getFolderPathFromDocumentId(innerData.getDocumentId());
                File file = iFileServerDaoImpl.retriveFileFromServer(path, innerData.getOrgFileName());
                this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());
                inputStream = new FileInputStream(file);
            }
            if (environmentProperties.getDatabaseType() == 4) {
                inputStream = s3BucketDao.getFileByFileName(innerData.getOrgFileName());
            }
            logger.info("DocumentViewer getDocumentData: completed successfully");
            return getDecryptedAndUncompressedFile(inputStream);
        }

        long gridFsStart = System.currentTimeMillis();

        // The annotated copy takes precedence over the session collection.
        String annotatedCollection = "ANNOTED_" + innerData.getCollectionPrefix();
        GridFSDBFile annotatedFile = iDocumentViewerDao.getGridFsFileByQuery(annotatedCollection, innerData.getDocumentId());
        GridFSDBFile originalFile = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(), innerData.getDocumentId());

        if (annotatedFile != null) {
            String[] filenameParts = annotatedFile.getFilename().split("\\.");
            String fileType = filenameParts[filenameParts.length - 1];

            // An annotated file of a drawable type gets the saved drawings drawn over it;
            // otherwise the original, if present, is drawn on instead. If neither applies, the
            // original-file logic below runs.
            if (DrawingFileTypeEnum.getDrawingAvailableForGivenFileType(fileType)) {
                return drawOnFiles(innerData.getDocumentId(), innerData.getCollectionPrefix(), annotatedFile, annotatedFile.getFilename());
            } else if (originalFile != null) {
                return drawOnFiles(innerData.getDocumentId(), innerData.getCollectionPrefix(), originalFile, originalFile.getFilename());
            }
        }

        if (originalFile == null) {
            // Without a file in the session collection, the ZIPPED_ counterpart is tried, with
            // either ORIGINAL_ or CONVERTED_ mapped to ZIPPED_. If that is missing too, inputByte
            // stays null and null is returned.
            String zippedCollection = innerData.getCollectionName().contains("ORIGINAL_")
                    ? innerData.getCollectionName().replace("ORIGINAL_", "ZIPPED_")
                    : innerData.getCollectionName().replace("CONVERTED_", "ZIPPED_");

            originalFile = iDocumentViewerDao.getGridFsFileByQuery(zippedCollection, innerData.getDocumentId());

            if (originalFile != null) {
                inputByte = getDecryptedAndUncompressedFile(originalFile.getInputStream());
                inputByte = unzipByteArray(inputByte);
            }
        } else {
            inputStream = originalFile.getInputStream();
            inputByte = getDecryptedAndUncompressedFile(inputStream);
            // A file from the session collection is unzipped only when its stored content type is
            // application/zip.
            if ("application/zip".equalsIgnoreCase(originalFile.getContentType())) {
                inputByte = unzipByteArray(inputByte);
            }
        }

        long gridFsEnd = System.currentTimeMillis();
        logger.info("GridFS file retrieval time: {} ms", (gridFsEnd - gridFsStart));

        long logStart = System.currentTimeMillis();
        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());
        long logEnd = System.currentTimeMillis();
        logger.info("Drawing log save time: {} ms", (logEnd - logStart));

        // The response content type follows the GridFS file that supplied the bytes, which for the
        // ZIPPED_ fallback is the zip's stored type.
        if (originalFile != null) {
            response.setContentType(originalFile.getContentType());
        }

        return inputByte;

    }

    /**
     * Digital-sign variant of getDocumentData: the session must exist and not be finished, and
     * documents come from the first session list. Highlighting needs a page number other than 0.
     * The bytes are returned decoded but without drawing overlays or unzipping.
     */
    @Override
    public byte[] getDigiSignDocumentData(String sessionId, Integer position, HttpServletResponse response, Integer pageno,
                                          String searchterm) throws DVException, IOException {
        logger.info("DocumentViewer getDocumentData begins...");
        DigiSignSession session = digiSignRep.getDigiSignSessionById(sessionId);
        if (session == null || session.getIsFinished()) {
            logger.error("DocumentViewer getDocumentData: Session is null");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);

        }
        SessionInnerData innerData = session.getDocumentSessionList().get(0).getDocuments().get(position);
        InputStream inputStream = null;

        if (pageno != null && pageno != 0 && searchterm != null && !"".equals(searchterm)) {
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(),
                    innerData.getDocumentId());
            inputStream = file.getInputStream();

            // A random temp name keeps concurrent highlight requests apart.
            File targetFile = new File(environmentProperties.getConvertionPath() + "highlight" + UUID.randomUUID() + ".pdf");
            copyInputStreamToFile(getDecryptedAndUncompressedFile(inputStream), targetFile);

            Map<File, InputStream> filewithstream = getHighlightedPage(targetFile, pageno, searchterm);
            Files.deleteIfExists(targetFile.toPath());
            File fileName = filewithstream.keySet().stream().findFirst().get();
            byte[] value = IOUtils.toByteArray(filewithstream.get(fileName));
            filewithstream.get(fileName).close();
            // The output file is deleted here if it survived getHighlightedPage; the block after
            // it retries only if this delete also failed.
            if (fileName.exists()) {
                fileName.delete();

            }
            // Close InputStream and delete file if it exists
            if (fileName.exists()) {
                try {
                    // Close the InputStream to release the lock
                    filewithstream.get(fileName).close();

                    boolean isDeleted = fileName.delete();
                    if (isDeleted) {
                        logger.info("Successfully deleted file: {}", fileName.getName());
                    } else {
                        logger.error("Failed to delete file: {}", fileName.getName());
                    }
                } catch (IOException e) {
                    logger.error("Error closing InputStream for file: {}", fileName.getName(), e);
                }
            }

            return value;
        }

        if (environmentProperties.getDatabaseType() == 3 || environmentProperties.getDatabaseType() == 1) { //mongo db
            // Define all possible collections in order
            List<String> fallbackCollections = Arrays.asList(
                    "ANNOTED_" + innerData.getCollectionPrefix(),
                    "DRAWINGS_" + innerData.getCollectionPrefix(),
                    "CONVERTED_" + innerData.getCollectionPrefix(),
                    "ORIGINAL_" + innerData.getCollectionPrefix(),
                    innerData.getCollectionName().replace("ORIGINAL_", "COMPRESSED_"),
                    innerData.getCollectionName()
            );

            GridFSDBFile file = null;
            // Tries ANNOTED_, DRAWINGS_, CONVERTED_, ORIGINAL_, the session collection with
            // ORIGINAL_ swapped for COMPRESSED_, then the session collection itself, and stops at
            // the first collection holding the document id.
            for (String collection : fallbackCollections) {
                file = iDocumentViewerDao.getGridFsFileByQuery(collection, innerData.getDocumentId());
                if (file != null) {
                    break; // Stop as soon as we find a valid file
                }
            }

            // A VIEWED log is written on the GridFS and file-server paths; the S3 path below
            // writes none.
            this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());
            response.setContentType(file.getContentType());
            inputStream = file.getInputStream();
        }
        if (environmentProperties.getDatabaseType() == 2) { //file storage
            String path = documentUtilis.getFolderPathFromDocumentId(innerData.getDocumentId());
            File file = iFileServerDaoImpl.retriveFileFromServer(path, innerData.getOrgFileName());
            this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());
            inputStream = new FileInputStream(file);
        }
        if (environmentProperties.getDatabaseType() == 4) {
            inputStream = s3BucketDao.getFileByFileName(innerData.getOrgFileName());
        }

        // Decodes the stream chosen by storage type; for type 2 this only decompresses when a
        // compression header is present.
        return getDecryptedAndUncompressedFile(inputStream);

    }

    /**
     * Produces the page to show for a search hit. For a .pdf input it saves page pageno (1-based)
     * to a random output file and, when the highlight service answers, overwrites that file with
     * the answer; any other input gets an empty .txt output. The map pairs the output file with an
     * open stream the caller must read and close, and any exception is logged and yields an empty
     * map.
     */
    private Map<File, InputStream> getHighlightedPage(File file, Integer pageno, String searchterm) {
        Map<File, InputStream> values = new HashMap<>();
        File outputFile = null;
        UUID uuid = UUID.randomUUID();
        try {
            if (file.getAbsoluteFile().toString().endsWith(".pdf")) {


                PDDocument pdfFile = PDDocument.load(file);
                try {
                    Splitter splitting = new Splitter();
                    // Splitter returns one PDDocument per page, and each must be closed; the
                    // finally below closes them all. Example: pageno 3 of a five-page file takes
                    // pages.get(2).
                    List<PDDocument> pages = splitting.split(pdfFile);
                    try {
                        // A page number above the page count, or below 1, throws here, and the
                        // catch at the end leaves the map empty.
                        PDDocument pd = pages.get(pageno - 1);

                        outputFile = new File(environmentProperties.getConvertionPath() + "output" + uuid + ".pdf");

                        pd.save(outputFile);
                        pd.close();
                    } finally {
                        for (PDDocument page : pages) {
                            page.close();
                        }
                    }

                    String highlighted = restConnector.getSearchTextHighLightedPdf(outputFile, searchterm);
                    if (highlighted != null) { // the service answers the marked page (its bytes as ISO-8859-1 text)
                        Files.write(outputFile.toPath(), highlighted.getBytes(StandardCharsets.ISO_8859_1));
                    }
                } finally {
                    // The source document is closed after the split pages, in the outer finally,
                    // whatever happened inside.
                    pdfFile.close();
                }
            } else {

                outputFile = new File(environmentProperties.getConvertionPath() + "output" + uuid + ".txt");
            }


            // Only the .txt path reaches createNewFile, since the PDF branch has already saved its
            // output file.
            if (!outputFile.exists()) {
                boolean fileCreated = outputFile.createNewFile();
                if (fileCreated) {
                    logger.info("The file was created successfully: {}", outputFile.getName());
                } else {
                    logger.warn("The file already exists: {}", outputFile.getName());
                }
            } else {
                logger.info("The file already exists: {}", outputFile.getName());
            }

            // The stream is opened before the delete below. On systems that allow deleting open
            // files, the caller can still read the content while the directory entry is gone.
            InputStream stream = new FileInputStream(outputFile);


            values.put(outputFile, stream);

            if (outputFile.exists()) {
                boolean isDeleted = outputFile.delete();
                if (!isDeleted) {
                    logger.error("Failed to delete temporary file: {}", outputFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            logger.error("IOException occurred: {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Exception occurred: {}", e.getMessage());
        }

        return values;
    }

    /**
     * Writes the decoded workbook to the conversion path under its stored file name, renders it to
     * HTML through the helper and returns the HTML. Sheet names and sheet count come from the
     * GridFS file's metadata keys sheetNames and noOFSheets, and the temp file is removed
     * afterwards.
     */
    @Override
    public ExcelAndCsvAndImageDataVo getExcelDocumentData(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getExcelDocumentData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getExcelDocumentData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);

        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());

        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(),
                innerData.getDocumentId());

        // getName drops any directory part of the stored name, so the temp file lands directly in
        // the conversion path.
        File outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName());

        byte[] originalFile = getDecryptedAndUncompressedFile(file.getInputStream());
        try (OutputStream os = new FileOutputStream(outputFile)) {
            os.write(originalFile);
        } catch (Exception e) {
            logger.error("Error while retrieving document", e);

            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }


        ExcelAndCsvAndImageDataVo response = new ExcelAndCsvAndImageDataVo();
        response.setSheetNames((List<String>) file.getMetaData().get("sheetNames"));
        response.setTotalSheets((Integer) file.getMetaData().get("noOFSheets"));
        try {
            response.setSheetDatas(fileRetrivingHelperUtils.getExcelHtmlBody(outputFile.getPath()));
        } catch (IOException e) {
            logger.error("Error while retrieving document", e);
            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }

        try {
            // Styles are extracted from the same temp file, so it is deleted only after both
            // helper calls have finished.
            response.setStyles(fileRetrivingHelperUtils.extractStylesFromHtml(outputFile.getPath()));
        }catch (Exception e){
            logger.error("Error while retrieving document", e);
            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }
        if (outputFile.exists()) {
            boolean isDeleted = outputFile.delete();
            if (isDeleted) {
                logger.info("Successfully deleted outputFile: {}", outputFile.getName());
            } else {
                logger.error("Failed to delete outputFile: {}", outputFile.getName());
            }
        }
        logger.info("DocumentViewer getExcelDocumentData: completed successfully");
        return response;

    }

    /**
     * Same flow as getExcelDocumentData for a CSV document, returning a single HTML body and no
     * sheet data.
     */
    @Override
    public ExcelAndCsvAndImageDataVo getCSVDocumentData(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getCSVDocumentData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getCSVDocumentData: Session is Empty.");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);

        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());

        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(),
                innerData.getDocumentId());

        File outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName());

        byte[] originalFile = getDecryptedAndUncompressedFile(file.getInputStream());
        try (OutputStream os = new FileOutputStream(outputFile)) {
            os.write(originalFile);
        } catch (Exception e) {

            logger.error("Error while retrieving document", e);

            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }


        ExcelAndCsvAndImageDataVo response = new ExcelAndCsvAndImageDataVo();
        try {
            response.setData(fileRetrivingHelperUtils.getCSVHtmlBody(outputFile.getPath()));
        } catch (Exception e) {
            logger.error("Error while retrieving document", e);
            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }
        if (outputFile.exists()) {
            boolean isDeleted = outputFile.delete();
            if (isDeleted) {
                logger.info("DocumentViewer getCSVDocumentData: outputFile deleted successfully");
            } else {
                logger.error("DocumentViewer getCSVDocumentData: Failed to delete outputFile");
            }
        }
        logger.info("DocumentViewer getCSVDocumentData: completed successfully");
        return response;
    }

    /**
     * Returns the bytes and name for a download; a DOWNLOAD log is written first. File-server
     * bytes return as read, and S3 bytes are decompressed, then decrypted. GridFS prefers the
     * annotated copy, drawn on if its type allows, else the first of COMPRESSED_, ORIGINAL_,
     * CONVERTED_ and ZIPPED_ holding the document, with saved drawings applied.
     */
    @Override
    public DownloadFileResult downloadFile(String sessionId, Integer position, HttpServletResponse response)
            throws DVException, IOException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        logger.info("DocumentViewer downloadFile begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer downloadFile: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.DOWNLOAD.getDescription());

        // Store the original document name
        String documentName = innerData.getDocumentName();
        // URLEncoder uses form encoding, so a space becomes a plus sign: my file.pdf is sent as
        // my+file.pdf.
        response.setHeader("Content-disposition", "attachment;filename=" + URLEncoder.encode(documentName, StandardCharsets.UTF_8.toString()));

        InputStream inputStream = null;
        GridFSDBFile file = null;

        // Queried for every storage type but used only on the GridFS path.
        GridFSDBFile annotatedFile = iDocumentViewerDao.getGridFsFileByQuery(
                "ANNOTED_" + innerData.getCollectionPrefix(), innerData.getDocumentId());

        if (environmentProperties.getDatabaseType() != 3 && environmentProperties.getDatabaseType() != 1) {//file storage
            if (environmentProperties.getDatabaseType() == 2) {
                String path = documentUtilis.getFolderPathFromDocumentId(innerData.getDocumentId());
                File file1 = iFileServerDaoImpl.retriveFileFromServer(path, innerData.getOrgFileName());
                // File-server bytes are returned without decompression or decryption, matching
                // getDecryptedAndUncompressedFile, which does not decrypt for type 2.
                try (InputStream newInputStream = new FileInputStream(file1)) {
                    response.setContentType(FileContentTypeEnum.getContentTypeByFileName(innerData.getDocumentName()));
                    byte[] fileData = IOUtils.toByteArray(newInputStream);

                    return new DownloadFileResult(fileData, innerData.getDocumentName());
                } catch (Exception e) {
                    logger.error("Error while retrieving document due to {}", e);
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }
            }
        } else {
            if (annotatedFile == null) {
                List<String> collections = Arrays.asList(
                        "COMPRESSED_" + innerData.getCollectionPrefix(),
                        "ORIGINAL_" + innerData.getCollectionPrefix(),
                        "CONVERTED_" + innerData.getCollectionPrefix(),
                        "ZIPPED_" + innerData.getCollectionPrefix()  // fallback for ZIPPED
                );

                for (String collection : collections) {
                    file = iDocumentViewerDao.getGridFsFileByQuery(collection, innerData.getDocumentId());
                    if (file != null) {
                        logger.info("File found in collection: {}", collection);
                        break;
                    }
                }

                if (file == null) {
                    logger.error("Document not found in any collection");
                    throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
                }

                inputStream = file.getInputStream();
                response.setContentType(file.getContentType());
            } else {
                inputStream = annotatedFile.getInputStream();
                response.setContentType(annotatedFile.getContentType());
            }
        }


        InputStream inputStreams = null;

        // The session is re-read only to get the S3 object key. The bytes are always decompressed
        // before decryption here, whereas getDecryptedAndUncompressedFile first checks for a
        // compression header.
        if (environmentProperties.getDatabaseType() == 4) { // amazone bucket s3
            DocumentSession document = iDocumentViewerDao.getDocumentSession(sessionId);
            inputStream = s3BucketDao.getFileByFileName(document.getDocuments().get(position).getOrgFileName());

            byte[] uncompressed = fileCompressAndDecompress.decompress(IOUtils.toByteArray(inputStream));

            return new DownloadFileResult(fileCrypto.decrypt(uncompressed), document.getDocuments().get(position).getDocumentName());
        } else {
            byte[] original = null;
            if (annotatedFile == null) {

                // drawOnFiles returns the decoded bytes, unzipped when the stored name ends in
                // .zip, with any saved drawings rendered onto them.
                original = drawOnFiles(innerData.getDocumentId(), innerData.getCollectionPrefix(), file,
                        file.getFilename());

            } else {
                String[] filename = annotatedFile.getFilename().split("\\.");
                String fileType = filename[filename.length - 1];
                if (DrawingFileTypeEnum.getDrawingAvailableForGivenFileType(fileType)) {
                    original = drawOnFiles(innerData.getDocumentId(), innerData.getCollectionPrefix(), annotatedFile,
                            annotatedFile.getFilename());

                } else {
                    // An annotated copy of a non-drawable type is returned decoded but without
                    // drawings.
                    original = getDecryptedAndUncompressedFile(annotatedFile.getInputStream());
                }
            }
            logger.info("DocumentViewer downloadFile: completed successfully");
            // A name ending in .zip loses that suffix, so report.docx.zip is returned as
            // report.docx.
            if (documentName.toLowerCase().endsWith(".zip")) {
                documentName = documentName.substring(0, documentName.length() - 4); // Remove last 4 chars
            }

            return new DownloadFileResult(original, documentName);
        }
    }

    /**
     * Downloads the stored original without drawings or annotations. GridFS tries ORIGINAL_, then
     * ZIPPED_, and a zipped copy comes back still zipped. File-server bytes return as read; S3 and
     * GridFS bytes are decoded.
     */
    @Override
    public byte[] downloadOrgFile(String sessionId, Integer position, HttpServletResponse response)
            throws DVException, FileNotFoundException {
        logger.info("DocumentViewer downloadOrgFile begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer downloadOrgFile: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.DOWNLOAD.getDescription());
        response.setHeader("Content-disposition", "attachment;filename=" + innerData.getDocumentName());
        InputStream inputStream = null;

        if (environmentProperties.getDatabaseType() == 3 || environmentProperties.getDatabaseType() == 1) { //mongo db + file
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + innerData.getCollectionPrefix(), innerData.getDocumentId());
            if(file == null){
                logger.warn("File not found in ORIGINAL collection. Trying ZIPPED...");
                file = iDocumentViewerDao.getGridFsFileByQuery("ZIPPED_" + innerData.getCollectionPrefix(), innerData.getDocumentId());
            }
            if (file == null) {
                logger.error("File not found in both ORIGINAL and ZIPPED collections for docId: {}", innerData.getDocumentId());
                throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
            }

            inputStream = file.getInputStream();
            response.setContentType(file.getContentType());
        }

        if (environmentProperties.getDatabaseType() == 2) {//file storage
            String path = documentUtilis.getFolderPathFromDocumentId(innerData.getDocumentId());
            File file = iFileServerDaoImpl.retriveFileFromServer(path, innerData.getOrgFileName());

            try (InputStream newInputStream = new FileInputStream(file)) {
                response.setContentType(FileContentTypeEnum.getContentTypeByFileName(innerData.getDocumentName()));
                return IOUtils.toByteArray(newInputStream);
            } catch (Exception e) {
                logger.error("{} {}", "Error while retrieving document due to,", e.getMessage(), e);
                throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
            }
        }
        if (environmentProperties.getDatabaseType() == 4) { // amazone bucket s3
            inputStream = s3BucketDao.getFileByFileName(innerData.getOrgFileName());
            response.setContentType(FileContentTypeEnum.getContentTypeByFileName(innerData.getDocumentName()));
        }

        logger.info("DocumentViewer downloadOrgFile: completed successfully");
        return getDecryptedAndUncompressedFile(inputStream);

    }

    /**
     * Download by record id rather than session, read only from the ORIGINAL_ collection. PDFs
     * return decoded bytes, drawable types get saved drawings applied, and anything else returns
     * decoded bytes. No log is written.
     */
    @Override
    public byte[] downloadFileByDocumentId(String documentId, HttpServletResponse response) throws DVException {
        MainFIleData fileData = iDocumentViewerDao.getMainFileDataById(documentId);
        if (fileData == null) {
            logger.error(
                    "File not found for given document id under this account ----documentId---{} ------accountName------{}",
                    documentId, LoginUserContextHolder.getAppUserName());
            throw new DVException(ErrorCodes.FILE_NOT_FOUND);
        }
        // fetch file from GridFs
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + fileData.getReferenceCollectionName(),
                documentId);
        response.setContentType(file.getContentType());
        // The stored file name travels in a custom fileName header rather than
        // Content-Disposition.
        response.setHeader("fileName", file.getFilename());

        String[] filename = file.getFilename().split("\\.");
        String fileType = filename[filename.length - 1];
        if (file.getContentType().equals("application/pdf")) {
            response.setContentType(file.getContentType());
            return getDecryptedAndUncompressedFile(file.getInputStream());
        } else if (DrawingFileTypeEnum.getDrawingAvailableForGivenFileType(fileType)) {

            return this.drawOnFiles(documentId, fileData.getReferenceCollectionName(), file, file.getFilename());
        } else {
            logger.info("DocumentViewer downloadFile: completed successfully");
            return getDecryptedAndUncompressedFile(file.getInputStream());
        }
    }

    /**
     * Lists a session's documents for the viewer. A type whose thumbnail entry is empty gets a
     * JPEG thumbnail built from its bytes, a non-empty entry supplies a thumbnail path, and a type
     * with no entry is left out. The option flags on each entry come from the session.
     */
    @Override
    public List<DocumentSessionVo> getSession(String sessionId) throws DVException {
        logger.info("DocumentViewer getSession begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error(" Session is invalid or expired");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        List<DocumentSessionVo> sessionVos = new ArrayList<DocumentSessionVo>();
        List<String> unSupportedDocumentIds = new ArrayList<String>();

        for (SessionInnerData data : session.getDocuments()) {
            DocumentSessionVo vo = new DocumentSessionVo();
            vo.setSessionId(sessionId);
            vo.setDocumentName(data.getDocumentName());
            vo.setPosition(data.getPosition());
            vo.setDocumentType(data.getDocumentType());

            if (data.getDocumentType() != null
                    && ThumbnailEnum.getThumbnailPathByFileType(data.getDocumentType()) != null) {
                if (ThumbnailEnum.getThumbnailPathByFileType(data.getDocumentType()).equalsIgnoreCase("")) {
                    vo.setThumbnail(this.createThumbnailForImage(data.getDocumentId(), data.getCollectionName()));
                } else {
                    vo.setThumbnailPath(ThumbnailEnum.getThumbnailPathByFileType(data.getDocumentType()));
                }
            } else {
                unSupportedDocumentIds.add(data.getDocumentId());
                continue;
            }
            // The entry is added before its flags are set; the list holds the same object, so the
            // flags still reach the result.
            sessionVos.add(vo);
            vo.setDownloadRequired(session.getIsDownloadRequired());
            vo.setPrintEnable(session.getIsPrintEnable());
            vo.setSendEmailEnable(session.getIsSendEmailEnable());
            vo.setAnnotationsEnabled(session.getIsAnnotationEnabled());
            vo.setLoaded(false);
        }
        logger.info("DocumentViewer getSession: completed successfully");
        return sessionVos;
    }

    /**
     * Looks for the image in CONVERTED_, then ORIGINAL_, then the COMPRESSED_ variant of the
     * session collection, then the session collection itself. Its decoded bytes are returned
     * unzipped when they hold a zip entry, and S3 is read by object key instead. The returned
     * content type is the session's document type, i.e. the extension.
     */
    @Override
    public ExcelAndCsvAndImageDataVo getImageData(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getImageData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        this.saveDrawingLogs(innerData, null, ChangesLogEnnum.VIEWED.getDescription());
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("CONVERTED_" + innerData.getCollectionPrefix(),
                innerData.getDocumentId());
        if (file == null) {
            file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + innerData.getCollectionPrefix(),
                    innerData.getDocumentId());
        }
        if (file == null) {
            file = iDocumentViewerDao.getGridFsFileByQuery(
                    innerData.getCollectionName().replace("ORIGINAL_", "COMPRESSED_"), innerData.getDocumentId());

            if (file == null) {
                file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(), innerData.getDocumentId());
            }
        }

        InputStream inputStream = null;
        if (environmentProperties.getDatabaseType() == 4) { // amazone bucket s3
            inputStream = s3BucketDao.getFileByFileName(innerData.getOrgFileName());
        } else {
            if (file != null) {
                if (environmentProperties.getDatabaseType() != 4) {
                    inputStream = file.getInputStream();
                }
            }
        }
        byte[] original = getDecryptedAndUncompressedFile(inputStream);
        // unzipByteArray returns the input unchanged when it holds no zip entry, so plain images
        // pass through.
        byte[] unzippedByteArray = unzipByteArray(original);


        if (environmentProperties.getDatabaseType() != 4) {
            original = getDecryptedAndUncompressedFile(file.getInputStream());
            if (file.getFilename().endsWith(".zip") || "application/zip".equals(file.getContentType())) {
                logger.info("Unzipping file: " + file.getFilename());
                original = unzipByteArray(original);
            }
        }


        ExcelAndCsvAndImageDataVo response = new ExcelAndCsvAndImageDataVo();
        response.setImageData(unzippedByteArray);
        response.setContentType(innerData.getDocumentType());
        logger.info("DocumentViewer getImageData: completed successfully");
        return response;
    }

    /**
     * Mails one session document as an attachment: a PDF with an annotated copy is sent as the
     * annotated bytes, anything else as the decoded ORIGINAL_ bytes. A missing session returns
     * false rather than throwing. A drawing log with the description Mail is written before
     * sending and a MailLogs record after.
     */
    @Override
    public boolean sendEmail(MailRequest request) throws DVException, IOException {
        logger.info("DocumentViewer sendEmail begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(request.getSessionId());
        if (session == null) {
            logger.error("DocumentViewer sendEmail: Session is empty");
            return false;
        }
        SessionInnerData documentData = session.getDocuments().get(request.getPosition());
        this.saveDrawingLogs(documentData, null, "Mail");
        String collectionName = "ORIGINAL_" + documentData.getCollectionPrefix();
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(collectionName, documentData.getDocumentId());
        // The original is decoded before the type check, even when the annotated copy is what gets
        // sent.
        byte[] byteData = getDecryptedAndUncompressedFile(file.getInputStream());
        if (file.getContentType().equals("application/pdf")) {

            GridFSDBFile annotatedFile = iDocumentViewerDao.getGridFsFileByQuery(
                    "ANNOTED_" + documentData.getCollectionPrefix(), documentData.getDocumentId());
            if (annotatedFile != null) {
                byte[] annotedByteData = getDecryptedAndUncompressedFile(annotatedFile.getInputStream());
                mailService.sendMailWithAttachment(annotedByteData, annotatedFile.getContentType(), request.getContent(),
                        request.getSubject(), request.getToAddress(), "", documentData.getDocumentName());
            } else {
                mailService.sendMailWithAttachment(byteData, file.getContentType(), request.getContent(),
                        request.getSubject(), request.getToAddress(), "", documentData.getDocumentName());
            }
        } else {
            mailService.sendMailWithAttachment(byteData, file.getContentType(), request.getContent(),
                    request.getSubject(), request.getToAddress(), "", documentData.getDocumentName());
        }
        MailLogs log = new MailLogs();
        log.setSentDate(new Date());
        log.setDocumentId(documentData.getDocumentId());
        log.setCollectionName("ORIGINAL_" + documentData.getCollectionPrefix());
        log.setDocumentName(documentData.getDocumentName());
        log.setToMailAddress(request.getToAddress());
        iDocumentViewerDao.saveMailLogs(log);
        logger.info("DocumentViewer sendEmail: completed successfully");
        return true;
    }

    /**
     * Formats in the server's default time zone with a new formatter per call. Example: day 5 of
     * month 3 at 14:07:09 gives 05-03-yyyy 14:07:09 with the year filled in.
     */
    private String dateIntoString(Date parsingDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String str = sdf.format(parsingDate);
        return str;
    }

    /**
     * Returns the raw GridFS file from CONVERTED_, then ORIGINAL_, then ZIPPED_, or null if none
     * holds it. Its stream is still in stored form, so the caller decodes it.
     */
    @Override
    public GridFSDBFile getData(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        String collectionName = "CONVERTED_" + innerData.getCollectionPrefix();
        String collectionName1 = "ORIGINAL_" + innerData.getCollectionPrefix();
        String collectionName2 = "ZIPPED_" + innerData.getCollectionPrefix();
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(collectionName,
                innerData.getDocumentId());
        if(file == null) {
            file = iDocumentViewerDao.getGridFsFileByQuery(collectionName1, innerData.getDocumentId());
            if (file == null) {
                file = iDocumentViewerDao.getGridFsFileByQuery(collectionName2, innerData.getDocumentId());
            }
        }
        logger.info("DocumentViewer getData: completed successfully");
        return file;
    }

    /**
     * Decodes the image, scales it to fit within 100 by 100 pixels (Thumbnailator keeps the aspect
     * ratio by default) and writes a JPEG to the conversion path, which is then read back and
     * deleted. Any failure, including an unreadable image, returns an empty array.
     */
    private byte[] createThumbnailForImage(String documentId, String collectionName) throws DVException {
        logger.info("DocumentViewer createThumbnailForImage begins...");
        try {
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery(collectionName, documentId);
            byte[] originalFile = getDecryptedAndUncompressedFile(file.getInputStream());
            InputStream targetStream = new ByteArrayInputStream(originalFile);
            BufferedImage inputBuffer = ImageIO.read(targetStream);
            File outputimage = new File(environmentProperties.getConvertionPath() + "thumbnail" + "." + "jpg");

            Thumbnails.of(inputBuffer).size(100, 100).outputFormat("jpg").toFile(outputimage);
            byte[] bytes = Files.readAllBytes(Paths.get(outputimage.getPath()));

            if (outputimage.exists()) {
                boolean isDeleted = outputimage.delete();
                if (isDeleted) {
                    logger.info("DocumentViewer createThumbnailForImage: outputImage deleted successfully");
                } else {
                    logger.error("DocumentViewer createThumbnailForImage: Failed to delete outputImage");
                }
            }
            logger.info("DocumentViewer createThumbnailForImage: completed successfully");
            return bytes;
        } catch (Exception e) {
            logger.error("DocumentViewer createThumbnailForImage: Error while create thumbnail");
        }
        logger.info("DocumentViewer createThumbnailForImage: completed successfully");
        return new byte[0];
    }

    /**
     * Looks up the user by the given id and fills the default template with the document id, user
     * name and email.
     */
    private void sendMail(String docId, String userId) throws IOException {

        Users user = iUserMangerDao.getUserByUserId(userId);
        String tempId = environmentProperties.getdefaultTempId();

        templateserviceImpl.updateTemplateDetails(tempId, docId, user.getUsername(), user.getEmail(), null, null, "");
    }


    /**
     * The Date getters count years from 1900 and months from 0, hence the +1900 and +1. The month
     * has no leading zero: month index 2 gives _<year>_3.
     */
    private String getDatePrefix(Date uploadedDate) {
        int year = uploadedDate.getYear() + 1900;
        int month = uploadedDate.getMonth() + 1;
        StringBuilder datePrefix = new StringBuilder();
        datePrefix.append("_").append(Integer.toString(year)).append("_").append(Integer.toString(month));
        return datePrefix.toString();
    }

    /**
     * Reads the whole stream into memory, inflates it only when the first two bytes look like a
     * zlib or GZIP header, then decrypts unless the database type is 2. A read or decompression
     * error, including a null stream, becomes DECOMPRESSION_ERROR, and any decryption error
     * becomes DECRYPT_ERROR.
     */
    public byte[] getDecryptedAndUncompressedFile(InputStream fileInputStream) throws DVException {
        logger.info("fetching decrypted UncompressedFile {}", fileInputStream);
        byte[] uncompressedFile = null;

        // Step 1: Uncompress the file if needed
        try {
            byte[] orgByte = IOUtils.toByteArray(fileInputStream);
            logger.debug("Original byte array length: {}", orgByte.length);

            // Header sniffing decides: bytes starting 0x78 0x9C are inflated, while bytes starting
            // with a PDF header (0x25 0x50) are passed on as they are.
            if (isCompressed(orgByte)) {
                logger.info("File is compressed. Decompressing...");
                uncompressedFile = fileCompressAndDecompress.decompress(orgByte);
                logger.debug("Decompression successful. Uncompressed file length: {}", uncompressedFile.length);
            } else {
                logger.info("File is not compressed. Using original byte array.");
                uncompressedFile = orgByte;
            }
        } catch (Exception e) {
            logger.error("Error while uncompression", e);
            throw new DVException(ErrorCodes.DECOMPRESSION_ERROR);
        }

        // Step 2: Decrypt the uncompressed file (if needed)
        byte[] decryptedFile;
        try {
            if (environmentProperties.getDatabaseType() != 2) { // GridFS (types 1 and 3) and S3 keep files encrypted
                logger.info("Decrypting the uncompressed file...");
                decryptedFile = fileCrypto.decrypt(uncompressedFile);
                logger.debug("Decryption successful. Decrypted file length: {}", decryptedFile.length);
            } else {
                logger.info("No decryption required for database type {}", environmentProperties.getDatabaseType());
                decryptedFile = uncompressedFile; // No decryption required
            }
        } catch (Exception e) {
            logger.error("Error while decryption", e);
            throw new DVException(ErrorCodes.DECRYPT_ERROR);
        }

        logger.info("Returning decrypted and uncompressed file.");
        return decryptedFile;
    }

    /**
     * Performs the same two steps as getDecryptedAndUncompressedFile and returns the same kind of
     * result: decompressed when a header is found, and decrypted except for type 2.
     */
    public byte[] getDecryptedAndCompressedFile(InputStream fileInputStream) throws DVException {
        logger.info("fetching decrypted UncompressedFile {}", fileInputStream);
        byte[] uncompressedFile = null;

        // Step 1: Uncompress the file if needed
        try {
            byte[] orgByte = IOUtils.toByteArray(fileInputStream);
            logger.debug("Original byte array length: {}", orgByte.length);

            if (isCompressed(orgByte)) {
                logger.info("File is compressed. Decompressing...");
                uncompressedFile = fileCompressAndDecompress.decompress(orgByte);
                logger.debug("Decompression successful. Uncompressed file length: {}", uncompressedFile.length);
            } else {
                logger.info("File is not compressed. Using original byte array.");
                uncompressedFile = orgByte;
            }
        } catch (Exception e) {
            logger.error("Error while uncompression", e);
            throw new DVException(ErrorCodes.DECOMPRESSION_ERROR);
        }

        // Step 2: Decrypt the uncompressed file (if needed)
        byte[] decryptedFile;
        try {
            if (environmentProperties.getDatabaseType() != 2) { // GridFS (types 1 and 3) and S3 keep files encrypted
                logger.info("Decrypting the uncompressed file...");
                decryptedFile = fileCrypto.decrypt(uncompressedFile);
                logger.debug("Decryption successful. Decrypted file length: {}", decryptedFile.length);
            } else {
                logger.info("No decryption required for database type {}", environmentProperties.getDatabaseType());
                decryptedFile = uncompressedFile; // No decryption required
            }
        } catch (Exception e) {
            logger.error("Error while decryption", e);
            throw new DVException(ErrorCodes.DECRYPT_ERROR);
        }

        logger.info("Returning decrypted and uncompressed file.");
        return decryptedFile;
    }

    // Check if a byte array starts with a zlib or GZIP header
    public boolean isCompressed(byte[] data) {
        // Fewer than two bytes cannot hold a header, so empty or one-byte input counts as
        // uncompressed.
        if (data.length < 2) {
            return false;  // Not enough data to check
        }

        // Masking with 0xFF turns Java's signed bytes into 0 to 255, so 0x9C compares as 156
        // rather than -100.
        int firstByte = data[0] & 0xFF; // Convert byte to unsigned integer
        int secondByte = data[1] & 0xFF;

        // zlib header bytes
        if ((firstByte == 0x78) && (secondByte == 0x01 || secondByte == 0x9C || secondByte == 0xDA)) {
            return true; // It's a zlib stream
        }

        // GZIP file magic numbers
        if (firstByte == 0x1F && secondByte == 0x8B) {
            return true; // It's a GZIP file
        }

        return false; // Not compressed (or unknown format)
    }


    /**
     * Returns a file's decoded bytes with any saved drawings rendered onto them. The drawing
     * record is found in DRAWINGS_ plus the prefix by document id, and its JSON is read from
     * GridFS when the record holds none. The JSON is parsed as a PDF drawing request for type pdf
     * and as an image drawing request otherwise, and a parse failure passes null to the helper.
     */
    public byte[] drawOnFiles(String documentId, String collectionName, GridFSDBFile file, String fileName)
            throws DVException {
        DocumentDrawings drawings = iDocumentViewerDao.getDocumentDrawing(documentId, "DRAWINGS_" + collectionName);
        if (drawings != null) {
            // fetch compressed and encrypted drawings from DB
            GridFSDBFile drawingsFS = iDocumentViewerDao.getGridFsFileByQuery("DRAWINGS_" + collectionName,
                    drawings.get_id().toString());

            // The drawing file is keyed by the drawing record's id, not the document id, matching
            // how saveDrawings stores it.
            byte[] byteData = getDecryptedAndUncompressedFile(drawingsFS.getInputStream());
            String retrievedData = new String(byteData, StandardCharsets.UTF_8);

            if (drawings.getData() == null) {
                drawings.setData(retrievedData);
            }
            // The record's type is the session document type set by saveDrawings, such as pdf or
            // png.
            if (drawings.getType().equalsIgnoreCase("pdf")) {
                ObjectMapper objectMapper = new ObjectMapper();
                DrawingRequest pdfDrawings = null;
                try {
                    pdfDrawings = objectMapper.readValue(drawings.getData(), DrawingRequest.class);
                } catch (Exception e) {
                    logger.error("error while drawing", e);
                }
                return fileRetrivingHelperUtils.pdfDrawing(pdfDrawings,
                        unzipByteArray(getDecryptedAndUncompressedFile(file.getInputStream())), fileName);
            } else {
                ObjectMapper objectMapper = new ObjectMapper();
                ImageDrawingRequest imageDrawing = null;
                try {
                    imageDrawing = objectMapper.readValue(drawings.getData(), ImageDrawingRequest.class);
                } catch (Exception e) {
                    logger.error("error while drawing", e);
                }
                // a file the newer upload zipped is drawn on as the file it holds
                return fileRetrivingHelperUtils.imageDrawing(imageDrawing,
                        unzipByteArray(getDecryptedAndUncompressedFile(file.getInputStream())), fileName.replaceFirst("(?i)\\.zip$", ""));
            }
        } else {
            // only the newer upload's .zip wrapper is unpacked: a .docx or .xlsx is a zip itself
            byte[] data = getDecryptedAndUncompressedFile(file.getInputStream());
            return fileName.toLowerCase().endsWith(".zip") ? unzipByteArray(data) : data;
        }
    }

    /**
     * Returns the id of this application's group with the given name, creating the group when none
     * exists.
     */
    private String getExisitingFileGroup(String applicationId, String userName, String groupName) {
        FileGroup group = iDocumentViewerDao.getFileGroupByGroupNameAndApplication(applicationId, groupName);
        if (group != null) {
            logger.info("Group already exists.");
            return group.get_id().toString();
        } else {
            logger.info("New group created.");
            return createFileGroup(applicationId, userName, groupName, null, null, null, null,
                    null, null);
        }
    }

    /**
     * Same find-or-create as for groups, keyed by the application, the group and the full chain of
     * subgroup names down to the requested level.
     */
    private String getExisitingSubFileGroup(String applicationId, String userName, String groupName,
                                            String subGroupName, String subGroupName_1, String subGroupName_2, String subGroupName_3, String subGroupName_4,
                                            String subGroupName_5) {
        FileGroup subGroup = iDocumentViewerDao.getSubFileGroupByGroupNameAndApplicationAndSubGroupName(applicationId,
                groupName, subGroupName, subGroupName_1, subGroupName_2, subGroupName_3, subGroupName_4, subGroupName_5);
        if (subGroup != null) {
            logger.info("Subgroup already exists.");
            return subGroup.get_id().toString();
        } else {
            logger.info("New subgroup created.");
            return createFileGroup(applicationId, userName, groupName, subGroupName, subGroupName_1, subGroupName_2,
                    subGroupName_3, subGroupName_4, subGroupName_5);
        }
    }

    /**
     * Reads parsed mail data from the session collection. When it has no attachment names, .eml
     * documents fall back to CONVERTED_EML_ and .msg documents to CONVERTED_MSG_, each with its
     * own query.
     */
    @Override
    public MsgFileData getMsgFileData(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getMsgFileData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);

        String collectionName = null;

        collectionName = innerData.getCollectionName();

        MsgFileData file = iDocumentViewerDao.getMsgFileDataByQuery(collectionName, innerData.getDocumentId());

        if (file.getAttachmentNames() == null && innerData.getDocumentName().endsWith("eml")) {
            collectionName = "CONVERTED_EML_" + innerData.getCollectionPrefix();
            file = iDocumentViewerDao.getEmlFileDataByQuery(collectionName, innerData.getDocumentId());
        }
        if (file.getAttachmentNames() == null && innerData.getDocumentName().endsWith("msg")) {
            collectionName = "CONVERTED_MSG_" + innerData.getCollectionPrefix();
            file = iDocumentViewerDao.getmsgDataByQuery(collectionName, innerData.getDocumentId());
        }

        logger.info("DocumentViewer getMsgFileData: completed successfully");
        return file;
    }

    /**
     * Returns the decoded ORIGINAL_ bytes of a session document, whatever collection the session
     * names.
     */
    @Override
    public byte[] getDocExlFileSheets(String sessionId, Integer position) throws DVException {
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getExcelDocumentData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + innerData.getCollectionPrefix(),
                innerData.getDocumentId());

        return getDecryptedAndUncompressedFile(file.getInputStream());

    }

    /**
     * Returns the sheet list, style and size stored on the record. For each sheet it decodes the
     * sheet's GridFS file, found by unique id, only to record its byte length; a missing record
     * leaves the sheets null and the result empty.
     */
    @Override
    public ExcelSheetDetailsVo getDocumentExcelFileSheets(String sessionId, Integer position) throws DVException {
        logger.info("DocumentViewer getExcelDocumentData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getExcelDocumentData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);

        ExcelSheetDetailsVo res = new ExcelSheetDetailsVo();

        MainFIleData mainData = iDocumentViewerDao.getMainFileDataById(innerData.getDocumentId());

        if (mainData != null) {

            res.setSheets(mainData.getFiles());
            res.setStyle(mainData.getStyleString());
            res.setFileSize(mainData.getFileMetaData().getFileSize());
        }

        if (res.getSheets() != null) {
            for (SplittedFilesDetail element : res.getSheets()) {
                logger.info("Getting sheet lists ...");
                GridFSDBFile file = iDocumentViewerDao.getGridFsFileByUniqueId(innerData.getCollectionName(), element.getUniqueId());

                byte[] originalFile = getDecryptedAndUncompressedFile(file.getInputStream());
                element.setBinaryLength(originalFile.length);
                logger.info("Sheet Binary Length is {}", originalFile.length);
            }
        }

        return res;
    }

    /**
     * Returns one sheet's decoded bytes by unique id, falling back to the document's own file when
     * no sheet matches. A copy is written to the conversion path and deleted again before the
     * bytes are returned.
     */
    @Override
    public byte[] getDocumentExcelFile(String sessionId, Integer position, String uniqueId) throws DVException {
        logger.info("DocumentViewer getExcelDocumentData begins...");
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getExcelDocumentData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(position);


        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByUniqueId(innerData.getCollectionName(),
                uniqueId);

        if (file == null) { // if unique - id is not available.
            file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(),
                    innerData.getDocumentId());
        }
        file.numChunks();


        File outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName());

        byte[] originalFile = getDecryptedAndUncompressedFile(file.getInputStream());
        logger.info("OrginalFileLength : {}", originalFile.length);
        try (OutputStream os = new FileOutputStream(outputFile)) {
            os.write(originalFile);
        } catch (Exception e) {
            logger.error("Error while retrieving document", e);
            throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
        }


        if (outputFile.exists()) {
            boolean isDeleted = outputFile.delete();
            if (isDeleted) {
                logger.info("Successfully deleted outputFile: {}", outputFile.getName());
            } else {
                logger.error("Failed to delete outputFile: {}", outputFile.getName());
            }
        }
        return originalFile;
    }

    /**
     * Writes the bytes to the file's absolute path, replacing any earlier content.
     */
    private void copyInputStreamToFile(byte[] inputByte, File file) throws IOException, DVException {
        writeContent(inputByte, file.getAbsolutePath());

    }

    /**
     * try-with-resources closes the buffered stream, which also closes the FileOutputStream even
     * when the write fails.
     */
    private void writeContent(byte[] content, String fileToWriteTo) throws IOException {

        File file = new File(fileToWriteTo);
        try (BufferedOutputStream salida = new BufferedOutputStream(new FileOutputStream(file))) {
            salida.write(content);
            salida.flush();
        }
    }

    /**
     * Lists the EDIT and UPLOAD log entries of a session document, in the order the dao returns
     * them and without dates. For a digital-sign session the id is the sign session's id and the
     * first document is used.
     */
    @Override
    public List<CommentsVo> getCommentHistory(String documentid, Integer position, Boolean digiSign) {
        SessionInnerData innerData = null;
        if (digiSign) {
            DigiSignSession session = digiSignRep.getDigiSignSessionById(documentid);
            innerData = session.getDocumentSessionList().get(0).getDocuments().get(0);
        } else {
            DocumentSession session = iDocumentViewerDao.getDocumentSession(documentid);
            innerData = session.getDocuments().get(position);
        }
        List<DocumentDrawingLogs> documentDrawingLogsList = iDocumentViewerDao.getDrawingLogs(innerData.getDocumentId());
        List<CommentsVo> commentsVo = new ArrayList<>();
        if (!documentDrawingLogsList.isEmpty()) {
            for (DocumentDrawingLogs logs : documentDrawingLogsList) {
                if (logs.getDescrption() != null && (logs.getDescrption().equals(ChangesLogEnnum.EDIT.getDescription()) || logs.getDescrption().equals(ChangesLogEnnum.UPLOAD.getDescription()))) {
                    CommentsVo logsVo = new CommentsVo();
                    logsVo.setCommentid(logs.get_id().toString());
                    logsVo.setUsername(logs.getUserName());
                    logsVo.setDescription(logs.getDescrption());
                    commentsVo.add(logsVo);
                }
            }
        }
        return commentsVo;
    }

    @Override
    public List<CommentsVo> getCommentHistoryByDocId(String documentid) {
        List<DocumentDrawingLogs> documentDrawingLogsList = iDocumentViewerDao.getDrawingLogs(documentid);
        // Sort descending
        documentDrawingLogsList.sort((o1, o2) -> o2.getModifieldData().compareTo(o1.getModifieldData()));
        List<CommentsVo> commentsVo = new ArrayList<>();
        if (!documentDrawingLogsList.isEmpty()) {
            for (DocumentDrawingLogs logs : documentDrawingLogsList) {
                CommentsVo logsVo = new CommentsVo();
                logsVo.setCommentid(logs.get_id().toString());
                logsVo.setUsername(logs.getUserName());
                logsVo.setDescription(logs.getDescrption());
                logsVo.setDate(logs.getModifieldData().toString());
                commentsVo.add(logsVo);
            }
        }
        return commentsVo;
    }

    /**
     * Returns the drawing data of one log entry: the inline data when present, else the
     * DRAWINGS_LOGS copy for the same document. An unknown id returns an empty DocumentDrawings.
     */
    @Override
    public DocumentDrawings getSelectedDrawings(String selectedId) throws DVException {
        DocumentDrawingLogs documentDrawingLog = iDocumentViewerDao.getSelectedDrawing(selectedId);
        DocumentDrawings drawings = new DocumentDrawings();
        if (documentDrawingLog != null) {
            GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("DRAWINGS_LOGS" + documentDrawingLog.getCollectionPrefix(),
                    documentDrawingLog.getDocumentId());
            drawings.setData(documentDrawingLog.getData());
            // Log entries without inline data, such as VIEWED entries, show the DRAWINGS_LOGS
            // copy, which holds only the latest drawing saved for that document.
            if (documentDrawingLog.getData() == null) {
                if (file != null) {
                    byte[] byteData = getDecryptedAndUncompressedFile(file.getInputStream());
                    String retrievedData = new String(byteData, StandardCharsets.UTF_8);
                    drawings.setData(retrievedData);
                }
            }
            drawings.setType(documentDrawingLog.getType());
            drawings.setDocumentId(documentDrawingLog.getDocumentId());
        }
        return drawings;

    }

    /**
     * Sends each file to ClamAV at the configured host and port after a ping, with a new client
     * per file. A detected virus, an unreachable scanner or any other error ends with
     * VIRUS_SCANNING_FAILED; the VirusFound exception is caught by the surrounding catch and
     * rethrown with the same code.
     */
    public void scanFiles(List<MultipartFile> files) throws DVException {
        if (environmentProperties.getVirusScannerEnable().equals("true")) {
            logger.info("**** Virus Scanning Begins *******");
            for (MultipartFile file : files) {
                try {
                    ClamavClient client = new ClamavClient(environmentProperties.getScannerHost(),
                            environmentProperties.getScannerPort());
                    client.ping();
                    InputStream fileBytes = file.getInputStream();
                    ScanResult result = client.scan(fileBytes);
                    if (result instanceof ScanResult.OK) {

                        logger.info("scanResult");
                    }
                    else if (result instanceof ScanResult.VirusFound) {
                        throw new DVException(ErrorCodes.VIRUS_SCANNING_FAILED);
                    }
                } catch (Exception e) {
                    logger.error("An Error occured while Scanning the files {}", e.getMessage());
                    throw new DVException(ErrorCodes.VIRUS_SCANNING_FAILED);
                }
            }
            logger.info("**** Virus Scanning Ends *******");
        }

    }

    /**
     * Merges the uploads through the append service in preview mode and returns the bytes of the
     * first resulting file.
     */
    @Override
    public byte[] mergeAndPreview(List<MultipartFile> files) throws IOException, DocumentException {

        files = iAppendDocumentService.appendAllFilesOne(files, "preview");

        return files.get(0).getBytes();

    }

    /**
     * Replaces the autowired instance; calls made afterwards use whatever was set last.
     */
    public void setEnvironmentProperties(EnvironmentProperties environmentProperties) {
        this.environmentProperties = environmentProperties;
    }

    public void setIDocumentViewerDao(IDocumentViewerDao iDocumentViewerDao) {
        this.iDocumentViewerDao = iDocumentViewerDao;
    }

    public void setProducerService(ProducerService producerService) {
        this.producerService = producerService;
    }

    public void setMailService(SendEmail sendMail) {
        this.mailService = sendMail;
    }

    public void setFileCompressAndDecompress(FileCompressAndDecompress fileCompressAndDecompress) {
        this.fileCompressAndDecompress = fileCompressAndDecompress;
    }

    public void setFileCrypto(FileCrypto fileCrypto) {
        this.fileCrypto = fileCrypto;
    }

    public void setFileRetrivingHelperUtils(FileRetrivingHelperUtils fileRetrivingHelperUtils) {
        this.fileRetrivingHelperUtils = fileRetrivingHelperUtils;
    }

    /**
     * Super admins page through all logs; other users see only logs under the user name carried in
     * the search object, not the login context. Each log is then converted with one record lookup.
     */
    @Override
    public List<AuditLog> getAllDoucmentLogs(int skip, int limit, String columnName, String condition, SearchAuditLogsVo searchAuditLogsVo) {
        List<AuditLog> auditLogs = new ArrayList<>();
        List<DocumentDrawingLogs> documentDrawingLogs = null;

        if (searchAuditLogsVo.isIsSuperAdmin()) {
            documentDrawingLogs = iDocumentViewerDao.getAllDrawingLogs(skip, limit, columnName, condition, searchAuditLogsVo);
        } else {
            String userName = searchAuditLogsVo.getUserName(); // Use the designated userName property
            documentDrawingLogs = iDocumentViewerDao.getDrawingLogsByUserName(userName, skip, limit, columnName, condition, searchAuditLogsVo);
        }

        convertDocumentLogsToAuditLogs(documentDrawingLogs, auditLogs);

        return auditLogs;
    }


    /**
     * Counts with the same branch rule as getAllDoucmentLogs, passing skip and limit through to
     * the dao.
     */
    @Override
    public Integer getAllDoucmentLogsCount(int skip, int limit, String columnName, String condition, SearchAuditLogsVo searchAuditLogsVo) {
        Integer total = 0;

        if (searchAuditLogsVo.isIsSuperAdmin()) {
            total = iDocumentViewerDao.getAllDrawingLogsCount(skip, limit, columnName, condition, searchAuditLogsVo);
        } else {
            String userName = searchAuditLogsVo.getUserName(); // Use the designated userName property
            total = iDocumentViewerDao.getDrawingLogsByUserNameCount(userName, skip, limit, columnName, condition, searchAuditLogsVo);
        }
        logger.info("total audit log count {} & skip {}", total, skip);
        return total;
    }


    @Override
    public void getLoggedUserDocumentLogs(int skip, int limit2, SearchAuditLogsVo searchAuditLogsVo) {
    }

    /**
     * Appends to the given list and returns it. The live record's file name wins over the name
     * stored on the log, so a renamed version shows its current name.
     */
    private List<AuditLog> convertDocumentLogsToAuditLogs(List<DocumentDrawingLogs> documentDrawingLogs, List<AuditLog> auditLogs) {
        for (DocumentDrawingLogs drawingLogs : documentDrawingLogs) {
            AuditLog auditLog = new AuditLog();
            auditLog.setDescription(drawingLogs.getDescrption());
            MainFIleData mainFile = iDocumentViewerDao.getMainFileDataById(drawingLogs.getDocumentId());
            if (mainFile != null && mainFile.getFileMetaData() != null && mainFile.getFileMetaData().getFileName() != null) {
                auditLog.setDocumentName(mainFile.getFileMetaData().getFileName());
            } else {
                auditLog.setDocumentName(drawingLogs.getDocumentName());
            }
            auditLog.setModifiedDate(drawingLogs.getModifieldData());
            auditLog.setUserName(drawingLogs.getUserName());
            auditLogs.add(auditLog); // Add to the provided list
        }
        return auditLogs; // Optionally return the populated list
    }

    /**
     * Counts logs whose record still exists with a non-empty file name, using one dao lookup per
     * log.
     */
    public int countValidDocumentLogs(List<DocumentDrawingLogs> documentDrawingLogs) {
        int count = 0;
        for (DocumentDrawingLogs drawingLogs : documentDrawingLogs) {
            MainFIleData mainFile = iDocumentViewerDao.getMainFileDataById(drawingLogs.getDocumentId());
            // Check if mainFile has a valid non-null and non-empty fileName
            if (mainFile != null && mainFile.getFileMetaData() != null &&
                    mainFile.getFileMetaData().getFileName() != null &&
                    !mainFile.getFileMetaData().getFileName().isEmpty()) {
                count++;
            }
        }
        return count;
    }


    /**
     * Prefixes V plus the number and an underscore, with Sign_ added for signed documents, and
     * keeps the extension after the last dot. Example: AB-12.pdf at version 3 gives V3_AB-12.pdf,
     * or V3_Sign_AB-12.pdf when signed. A name with no dot, or whose only dot comes first, throws
     * IllegalArgumentException.
     */
    private String fileNameConverstion(String fileName, Integer versionNumber, boolean signDoc) {
        // Find the index of the last '.' (period)
        int lastDotIndex = fileName.length() - 1;
        while (lastDotIndex >= 0 && fileName.charAt(lastDotIndex) != '.') {
            lastDotIndex--;
        }

        // Check if a valid extension was found
        if (lastDotIndex == -1 || lastDotIndex == 0) {
            throw new IllegalArgumentException("Invalid file name or missing extension.");
        }

        // Split fileName into namePart and extensionPart
        String extensionPart = fileName.substring(lastDotIndex);
        String namePart = fileName.substring(0, lastDotIndex);
        if (signDoc == true) {
            return "V" + versionNumber + "_" + "Sign_" + namePart + extensionPart;
        }
        return "V" + versionNumber + "_" + namePart + extensionPart;
    }

    /**
     * Joins the non-empty slash-separated parts with dashes: /AB//12/ becomes AB-12, and a string
     * without slashes comes back unchanged.
     */
    private String convertStringFileName(String referencecode) {
        StringBuilder output = new StringBuilder();
        String[] parts = referencecode.split("/");

        for (String part : parts) {
            if (!part.isEmpty()) {
                if (output.length() != 0) {
                    output.append("-");
                }
                output.append(part);
            }
        }

        return output.toString();
    }


    /**
     * Builds the stored name from the reference plus an extension: pdf when the file was converted
     * or has no original name, else the text after the original's last dot. Example: reference
     * AB/12 with scan.tif gives AB-12.tif. An original name without a dot is used whole as the
     * extension.
     */
    private String convertFileNametoReference(String referenceCode, String originalfileName, boolean fileConverted) {

        String referenceName = convertStringFileName(referenceCode);
        String[] extension = originalfileName.split("\\.");
        if(Boolean.TRUE.equals(fileConverted)) {
            return referenceName + "." + "pdf";
        }
        if (originalfileName.equals("")) {
            return referenceName + "." + "pdf";
        } else {
            return referenceName + "." + extension[extension.length - 1];
        }
    }

    /**
     * Moves a record into the first-level subgroup named folderName under its current group,
     * reusing that subgroup for the application or creating it. Nothing changes when folderName is
     * null, the record is missing, or folderName equals the group name.
     */
    @Override
    public void upDateFolderName(String documentId, String folderName, String applicationId) {
        if (folderName != null) {
            MainFIleData fileData = iDocumentViewerDao.getMainFileDataById(documentId);
            if (fileData != null && !fileData.getGroupName().equals(folderName)) {
                FileGroup subGroup = iDocumentViewerDao.getSubFileGroupByGroupNameAndApplicationAndSubGroupName(applicationId,
                        fileData.getGroupName(), folderName, null, null, null, null, null);
                if (subGroup != null) {
                    fileData.setSubGroupName(folderName);
                    fileData.setSubGroupId(subGroup.get_id().toString());
                } else {
                    FileGroup fileGroup = new FileGroup();
                    fileGroup.setApplicationId(applicationId);
                    fileGroup.setApplicationName(fileData.getUserAccountName());
                    fileGroup.setSubGroupName(folderName);
                    fileGroup.setGroupName(fileData.getGroupName());
                    fileGroup.setLocked(false);
                    fileGroup = iDocumentViewerDao.saveFileGroup(fileGroup);
                    fileData.setSubGroupName(folderName);
                    fileData.setSubGroupId(fileGroup.get_id().toString());
                }
                iDocumentViewerDao.saveMainData(fileData);
            }
        }
    }


    /**
     * Saves a new unlocked FileGroup with the application id and name, the group and each subgroup
     * level given, and returns its generated id. Null levels stay null, and subGroupName is set
     * only when non-null.
     */
    private String createFileGroup(String userId, String userName, String groupName, String subGroupName,
                                   String subGroupName_1, String subGroupName_2, String subGroupName_3, String subGroupName_4,
                                   String subGroupName_5) {
        FileGroup fileGroup = new FileGroup();
        fileGroup.setApplicationId(userId);
        fileGroup.setApplicationName(userName);
        if (subGroupName != null) {

            fileGroup.setSubGroupName(subGroupName);
        }
        fileGroup.setGroupName(groupName);
        fileGroup.setLocked(false);
        fileGroup.setSubGroupName1(subGroupName_1);
        fileGroup.setSubGroupName2(subGroupName_2);
        fileGroup.setSubGroupName3(subGroupName_3);
        fileGroup.setSubGroupName4(subGroupName_4);
        fileGroup.setSubGroupName5(subGroupName_5);
        fileGroup = iDocumentViewerDao.saveFileGroup(fileGroup);
        return fileGroup.get_id().toString();
    }

    /**
     * Copies the upload into the conversion directory, creating the directory when missing, and
     * returns the absolute path that uploadFile later deletes. A copy failure, including an
     * existing file of the same name, is ignored and the path is still returned; a null upload
     * returns an empty string.
     */
    private String storeConvertedFileTemp(MultipartFile multipartFile) {
        if (multipartFile != null) {
            Path saveDirPath = Paths.get(environmentProperties.getConvertionPath());
            if (!Files.exists(saveDirPath)) {
                try {
                    Files.createDirectories(saveDirPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Keep only the file name so the upload cannot point outside the conversion directory
            Path filePath = saveDirPath.resolve(new File(multipartFile.getOriginalFilename()).getName());

            // Save the file to the target directory using Java NIO
            try (InputStream inputStream = multipartFile.getInputStream()) {
                Files.copy(inputStream, filePath);
            } catch (IOException e) {
            }

            // Log the file path where the file was saved
            logger.info("File saved at: {}", filePath.toAbsolutePath());
            return filePath.toAbsolutePath().toString();
        }
        return "";
    }

    /**
     * Describes the single stored file of uploadDoc and replaces the passed-in response. The file
     * entry carries uploadedDate, while the response's own date is taken at build time.
     */
    private DocumentUploadResponse buildResponse(DocumentUploadResponse response, MainFIleData mainData, DocumentUploadRequestVo vo, Date uploadedDate) {
        DocumentFileData fileData = new DocumentFileData();
        fileData.setDocumentId(mainData.get_id().toString());
        fileData.setDocumentName(mainData.getFileMetaData().getFileName());
        fileData.setDocumentSize(vo.getFiles().get(0).getSize());
        fileData.setUploadedDate(dateIntoString(uploadedDate));
        String orgFileName = vo.getFiles().get(0).getOriginalFilename();
        String[] filename = new String[0];
        if (orgFileName != null) {
            filename = orgFileName.split("\\.");
        }
        String fileType = filename[filename.length - 1];
        fileData.setDocumentType(fileType);

        List<DocumentFileData> fileDatas = new ArrayList<>();
        fileDatas.add(fileData);

        response = new DocumentUploadResponse();
        response.setAccountName(vo.getuName());
        response.setGroupName(vo.getGroupName());
        response.setTags(vo.getTags());
        response.setFileDatas(fileDatas);
        response.setUploadedDate(dateIntoString(new Date()));
        response.setSubGroupName(vo.getSubGroupName());
        response.setOtherFolder(vo.isOtherFolder());
        response.setFileSize(false);

        return response;
    }


    /**
     * Sends the same Kafka message as uploadFile: record id plus collection prefix, only when
     * Kafka is enabled.
     */
    private void sendforConvertor(MainFIleData mainData) {
        DocumentDetail kafkaConvertion = new DocumentDetail();
        kafkaConvertion.setDocumentId(mainData.get_id().toString());
        kafkaConvertion.setCollectionPrefixName(mainData.getReferenceCollectionName());

        if (environmentProperties.getKafkaEnable())
            producerService.send(kafkaConvertion);
    }

    /**
     * Stores uploadDoc's first file, which may be the zip made by zipFile. Types 1 and 3 write to
     * ZIPPED_ plus the prefix under the file's own name, whether or not it was zipped; types 1 and
     * 2 write to the file server under the generated name; type 4 writes to S3 keyed by the record
     * id.
     */
    private void saveFile(DocumentUploadRequestVo vo, MainFIleData mainData, Date uploadedDate) throws DVException {
        DBObject metaData = new BasicDBObject();
        String folderPath = "";

        metaData.put("tags", vo.getTags());
        metaData.put("accountName", vo.getuName());


        metaData.put("groupName", vo.getGroupName());
        metaData.put("groupId", vo.getGroupId());
        folderPath = vo.getGroupName();

        metaData.put("subGroupName", vo.getSubGroupName());
        metaData.put("subGroupId", vo.getSubGroupId());
        if (vo.getSubGroupName() != null && !"".equals(vo.getSubGroupName())) { // as DocumentUtilis.getFolderPathFromDocumentId reads it
            folderPath = folderPath + "/" + vo.getSubGroupName();
        }
        metaData.put("fileName", mainData.getFileMetaData().getFileName());
        metaData.put("fileType", FileContentTypeEnum.getContentTypeByFileName(vo.getFiles().get(0).getOriginalFilename()));
        metaData.put("fileSize", vo.getFiles().get(0).getSize());
        metaData.put("documentId", mainData.get_id().toString());
        metaData.put("uploadedDate", uploadedDate);
        InputStream inputstream = null;
        try {
            logger.info("file path - {}", vo.getFiles().get(0).getName());
            inputstream = vo.getFiles().get(0).getInputStream();
        } catch (IOException e) {
            logger.error("DocumentViewer uploadFile: Error while inputstream. ", e);
            throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
        }

        if (environmentProperties.getDatabaseType() == 3 || environmentProperties.getDatabaseType() == 1) { //db mongo + file storage
            iDocumentViewerDao.saveGridFsFile(inputstream, metaData, vo.getFiles().get(0).getOriginalFilename(), FileContentTypeEnum.getContentTypeByFileName(vo.getFiles().get(0).getOriginalFilename()), "ZIPPED_" + mainData.getReferenceCollectionName());
        }

        if (environmentProperties.getDatabaseType() == 2 || environmentProperties.getDatabaseType() == 1) { //file storage
            try {
                iFileServerDaoImpl.updatedSaveFile(FileRetrivingHelperUtils.convertMultiPartFileToFile(vo.getFiles().get(0), metaData.get("fileName").toString()), folderPath);
            } catch (JSchException | SftpException | IOException e) {
                logger.error("Failed to save the document due to {}", e);
                throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
            }
        }
        if (environmentProperties.getDatabaseType() == 4) {
            try {
                s3BucketDao.saveFile(inputstream, metaData, mainData.get_id().toString());
            } catch (IOException e) {
                logger.error("An Error occured while saving the data to the S3 bucket {}", e.getMessage());
                throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
            }
        }
    }

    /**
     * Same versioning rules as uploadFile: one earlier record makes versions 1 and 2, several make
     * the last number plus one, and a revision takes over the latest record's files and numbers
     * itself size plus one.
     */
    private void updateVersionDetails(MainFIleData mainData, List<MainFIleData> mainFileData, DocumentUploadRequestVo vo) {
        if (mainFileData == null) {
            return;
        }

        if (mainFileData.size() == 1) {
            for (MainFIleData oldversionfiles : mainFileData) {
                FileMetaData versionData = oldversionfiles.getFileMetaData();
                if (vo.isSignDoc() == false) {
                    versionData.setFileName(fileNameConverstion(versionData.getFileName(), 1, vo.isSignDoc()));
                    versionData.setOrgFileName(fileNameConverstion(versionData.getOrgFileName(), 1, vo.isSignDoc()));
                    versionData.setVersionNumber(1);
                }
                oldversionfiles.setFileMetaData(versionData);
            }
            mainData.getFileMetaData().setFileName(fileNameConverstion(mainData.getFileMetaData().getFileName(), 2, vo.isSignDoc()));
            mainData.getFileMetaData().setOrgFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getOrgFileName()), 2, vo.isSignDoc()));
            mainData.getFileMetaData().setVersionNumber(2);
        } else if (mainFileData.size() > 1) {
            Integer versionNumber = getVersionNumber(mainFileData);
            versionNumber = versionNumber + 1;

            mainData.getFileMetaData().setFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getFileName()), versionNumber, vo.isSignDoc()));
            mainData.getFileMetaData().setOrgFileName(fileNameConverstion(convertStringFileName(mainData.getFileMetaData().getOrgFileName()), versionNumber, vo.isSignDoc()));
            mainData.getFileMetaData().setVersionNumber(versionNumber);
        }

        if (vo.isRevision() && mainFileData != null) {
            if (!mainFileData.isEmpty()) {
                for (MainFIleData oldversionfiles : mainFileData) {
                    if (Boolean.TRUE.equals(oldversionfiles.getLatestVersion())) {
                        mainData.setMainfiledata(oldversionfiles.getMainfiledata());

                        oldversionfiles.setMainfiledata(new ArrayList<>());
                        oldversionfiles.setLatestVersion(false);
                        int mainFileDataSize = mainFileData.size();
                        mainData.setVersionNo(mainFileDataSize + 1);
                        mainData.getFileMetaData().setVersionNumber(mainFileDataSize + 1);
                        iDocumentViewerDao.saveMainData(oldversionfiles);
                    }
                }
            }

        }
    }

    /**
     * Assembles uploadDoc's record: collection prefix from user id, name and upload month, the
     * link flag, the group ids resolved earlier and the file metadata. The unique reference is the
     * barcode as read, while vo's qrCode holds the formatted one.
     */
    private MainFIleData buildMainFileData(DocumentUploadRequestVo vo, String barcode, Date uploadedDate) throws DVException {

        MainFIleData mainData = new MainFIleData();
        mainData.setFileRefId(vo.getFileRefId());
        mainData.setReferenceCollectionName(vo.getuId() + vo.getuName() + getDatePrefix(uploadedDate));
        mainData.setUserAccountId(vo.getuId());
        mainData.setUserAccountName(vo.getuName());
        mainData.setCreatedById(LoginUserContextHolder.getAppUserID());
        mainData.setCreatedByName(LoginUserContextHolder.getAppUserName());
        if (vo.getExpiryDate() != null && !"undefined".equals(vo.getExpiryDate())) {
            mainData.setExpiryDate(DateUtilis.changeStringToDate(vo.getExpiryDate()));
        }
        //get the Qr value
        if (barcode != null && !"".equals(barcode)) {
            mainData.setDocumentUniqueReference(barcode);
        }
        mainData.setIsDeleted(false);
        logger.warn("LinkId: {}", vo.getLinkId());

        long linkeddoumentcount = 0;


        if (vo.getLinkId() != null && !"".equals(vo.getLinkId())) {
            linkeddoumentcount = documentListDaoImpl.getCountMainFileDataByLinkId(vo.getLinkId());

        }
        // Total documents available with same documentlinkId
        if (linkeddoumentcount >= 1) {
            mainData.setLinkeddocAvailable(true);
        } else {
            mainData.setLinkeddocAvailable(false);
        }

        mainData.setDocumentLinkId(vo.getLinkId());

        updateGroupAndSubgroup(mainData, vo);
        updateFilemetaData(mainData, vo);

        return mainData;
    }

    private void updateFilemetaData(MainFIleData mainData, DocumentUploadRequestVo vo) throws DVException {

        MultipartFile file = vo.getFiles().get(0);
        FileMetaData fileMetaData = new FileMetaData();
        fileMetaData.setAccountName(vo.getuName());

        String originalFileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "";
        // report.v2.pdf gives the base report; a name without a dot is used whole; an empty name
        // falls back to the unique reference.
        String referenceFileName = originalFileName.isEmpty() ? mainData.getDocumentUniqueReference() : originalFileName.contains(".") ? originalFileName.split("\\.")[0] : originalFileName;
        fileMetaData.setFileName(
                (vo.isOtherRec()) ? convertFileNametoReference(referenceFileName, originalFileName, vo.isFileConverted()) : convertFileNametoReference(mainData.getDocumentUniqueReference(), originalFileName, vo.isFileConverted())

        );

        fileMetaData.setFileSize(file.getSize());
        fileMetaData.setFileType(file.getContentType());
        fileMetaData.setOrgFileName(originalFileName.isEmpty() ? fileMetaData.getFileName() : originalFileName);
        fileMetaData.setBarcodeTemplateId(vo.getQrTemplateId());
        fileMetaData.setOcrTemplateId(vo.getOcrTemplateId());
        fileMetaData.setGroupId(vo.getGroupId());
        fileMetaData.setGroupName(vo.getGroupName());
        fileMetaData.setSubGroupId(vo.getSubGroupId());
        fileMetaData.setSubGroupName(vo.getSubGroupName());


        // The content type comes from the original name's extension, and an extension
        // FileContentTypeEnum does not know raises INVALID_FILE_TYPE.
        if (FileContentTypeEnum.getContentTypeByFileName(fileMetaData.getOrgFileName()) != null) {

            fileMetaData.setFileType(FileContentTypeEnum.getContentTypeByFileName(fileMetaData.getOrgFileName()));
        } else {
            throw new DVException(ErrorCodes.INVALID_FILE_TYPE);
        }

        List<String> metaTag = new ArrayList<>();
        if (vo.getTags() != null && !vo.getTags().isEmpty()) {
            metaTag.addAll(vo.getTags());
        }
        fileMetaData.setTags(metaTag);
        // The metadata's upload date is a fresh Date, not the uploadedDate passed to
        // buildMainFileData.
        fileMetaData.setUploadedDate(new Date());
        mainData.setFileMetaData(fileMetaData);
        mainData.setCompressed(false);
    }

    /**
     * Copies the ids and names as they stand after updateFolderStructureId; nothing is looked up
     * here.
     */
    private void updateGroupAndSubgroup(MainFIleData mainData, DocumentUploadRequestVo vo) {
        mainData.setGroupId(vo.getGroupId());
        mainData.setGroupName(vo.getGroupName());
        mainData.setSubGroupId(vo.getSubGroupId());
        mainData.setSubGroupName(vo.getSubGroupName());
        mainData.setSubGroupId_1(vo.getSubGroupId1());
        mainData.setSubGroupName_1(vo.getSubGroupName1());
        mainData.setSubGroupId_2(vo.getSubGroupId2());
        mainData.setSubGroupName_2(vo.getSubGroupName2());
        mainData.setSubGroupId_3(vo.getSubGroupId3());
        mainData.setSubGroupName_3(vo.getSubGroupName3());
        mainData.setSubGroupId_4(vo.getSubGroupId4());
        mainData.setSubGroupName_4(vo.getSubGroupName4());
        mainData.setSubGroupId_5(vo.getSubGroupId5());
        mainData.setSubGroupName_5(vo.getSubGroupName5());
    }

    /**
     * Defaults the user id and name to the logged-in user, then resolves each missing level id
     * from its name and the chain above, creating groups as needed. It runs after
     * updateFolderStructureName, which fills in the names.
     */
    private void updateFolderStructureId(DocumentUploadRequestVo vo) {
        vo.setuId(vo.getuId() == null ? LoginUserContextHolder.getAppUserID() : vo.getuId());
        vo.setuName(vo.getuName() == null ? LoginUserContextHolder.getAppUserName() : vo.getuName());
        // Folder Structure core start
        if ((vo.getGroupId() == null || vo.getGroupId().trim().length() == 0) && (vo.getGroupName() != null && vo.getGroupName().trim().length() > 0)) {
            vo.setGroupId(this.getExisitingFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName()));
        }
        if ((vo.getSubGroupId() == null || vo.getSubGroupId().trim().length() == 0) && (vo.getSubGroupName() != null && vo.getSubGroupName().trim().length() > 0)) {
            vo.setSubGroupId(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), null, null, null, null, null));
        }
        if ((vo.getSubGroupId1() == null || vo.getSubGroupId1().trim().length() == 0) && (vo.getSubGroupName1() != null && vo.getSubGroupName1().trim().length() > 0)) {
            vo.setSubGroupId1(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), vo.getSubGroupName1(), null, null, null, null));
        }
        if ((vo.getSubGroupId2() == null || vo.getSubGroupId2().trim().length() == 0) && (vo.getSubGroupName2() != null && vo.getSubGroupName2().trim().length() > 0)) {
            vo.setSubGroupId2(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), vo.getSubGroupName1(), vo.getSubGroupName2(), null, null, null));
        }
        if ((vo.getSubGroupId3() == null || vo.getSubGroupId3().trim().length() == 0) && (vo.getSubGroupName3() != null && vo.getSubGroupName3().trim().length() > 0)) {
            vo.setSubGroupId3(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), vo.getSubGroupName1(), vo.getSubGroupName2(), vo.getSubGroupName3(), null, null));
        }
        if ((vo.getSubGroupId4() == null || vo.getSubGroupId4().trim().length() == 0) && (vo.getSubGroupName4() != null && vo.getSubGroupName4().trim().length() > 0)) {
            vo.setSubGroupId4(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), vo.getSubGroupName1(), vo.getSubGroupName2(), vo.getSubGroupName3(), vo.getSubGroupName4(), null));
        }
        if ((vo.getSubGroupId5() == null || vo.getSubGroupId5().trim().length() == 0) && (vo.getSubGroupName5() != null && vo.getSubGroupName5().trim().length() > 0)) {
            vo.setSubGroupId5(this.getExisitingSubFileGroup(vo.getuId(), vo.getuName(), vo.getGroupName(), vo.getSubGroupName(), vo.getSubGroupName1(), vo.getSubGroupName2(), vo.getSubGroupName3(), vo.getSubGroupName4(), vo.getSubGroupName5()));
        }
    }

    /**
     * Derives the folder path from the barcode, stores the formatted barcode on vo, appends Signed
     * for signed documents and hands the segments to setSubFolder. Errors map as in uploadFile,
     * and a DVException with neither known code is logged and dropped.
     */
    private void updateFolderStructureName(String barcode, DocumentUploadRequestVo vo) throws DVException {
        try {
            IClassifications classification = classificationFactory.getClasstficationProcess(environmentProperties.getUniqueReference());

            String folderName = classification.getFolderNew(barcode);
            if (!barcode.equals(folderName) && folderName.equals("Others")) {
                vo.setOtherFolder(true);
            }
            vo.setQrCode(classification.getFormattedBarcode(barcode));

            if (vo.isSignDoc()) {
                folderName = folderName + "/" + "Signed";
            }
            String[] folders = folderName.split("/");
            setSubFolder(folders, vo);
        } catch (DVException e) {
            logger.error("An Error occurred while building the Folder structure {}", e.getMessage());
            if (e.getErrorId(ErrorCodes.INVALID_BARCODE.getErrorCode()) != null) {

                throw new DVException(ErrorCodes.INVALID_BARCODE);

            } else if (e.getErrorId(ErrorCodes.INVALID_FOLDER.getErrorCode()) != null) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            }
        } catch (Exception e) {
            logger.error("An Error occurred while getting the barcode :{}", e.getMessage());
            throw new DVException(ErrorCodes.INVALID_BARCODE);

        }
    }

    /**
     * Same segment-to-level rule as uploadFile: a non-empty caller name must match its segment, an
     * empty one is filled in, and the seventh segment is taken as it is.
     */
    private void setSubFolder(String[] folders, DocumentUploadRequestVo vo) throws DVException {
        if (folders.length > 0 && !"".equals(folders[0])) {
            if (vo.getGroupName() != null && !"".equals(vo.getGroupName()) && !Objects.equals(vo.getGroupName(), folders[0])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setGroupName(folders[0]);
            }
        }

        if (folders.length > 1 && !"".equals(folders[1])) {
            if (vo.getSubGroupName() != null && !"".equals(vo.getSubGroupName()) && !Objects.equals(vo.getSubGroupName(), folders[1])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setSubGroupName(folders[1]);

            }
        }

        if (folders.length > 2 && !"".equals(folders[2])) {
            if (vo.getSubGroupName1() != null && !"".equals(vo.getSubGroupName1()) && !Objects.equals(vo.getSubGroupName1(), folders[2])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setSubGroupName1(folders[2]);

            }
        }

        if (folders.length > 3 && !"".equals(folders[3])) {
            if (vo.getSubGroupName2() != null && !"".equals(vo.getSubGroupName2()) && !Objects.equals(vo.getSubGroupName2(), folders[3])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setSubGroupName2(folders[3]);

            }
        }

        if (folders.length > 4 && !"".equals(folders[4])) {
            if (vo.getSubGroupName3() != null && !"".equals(vo.getSubGroupName3()) && !Objects.equals(vo.getSubGroupName3(), folders[4])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setSubGroupName3(folders[4]);

            }
        }
        if (folders.length > 5 && !"".equals(folders[5])) {
            if (vo.getSubGroupName4() != null && !"".equals(vo.getSubGroupName4()) && !Objects.equals(vo.getSubGroupName4(), folders[5])) {
                throw new DVException(ErrorCodes.INVALID_FOLDER);
            } else {
                vo.setSubGroupName4(folders[5]);

            }
        }
        if (folders.length > 6 && !"".equals(folders[6])) {
            vo.setSubGroupName5(folders[6]);
        }
    }

    /**
     * Checks by formatted reference under the application id, without the template's last-segment
     * rule. A match fails with DVE0015 unless the request is a revision or the shared getBarcode
     * field is true.
     */
    private List<MainFIleData> checkDuplicateDoc(String format, DocumentUploadRequestVo vo) throws DVException {
        List<MainFIleData> mainFileData = getMainFIleData(vo.getApplicationId(), false, format);

        if (!mainFileData.isEmpty() && !vo.isRevision() && !getBarcode) {

            ErrorId error = new ErrorId("DVE0015", "Duplicate Document barcode :" + format + ":convertedFileName {{" + vo.getConvertedFileName());
            throw new DVException(error);
        }

        return mainFileData;
    }

    /**
     * Formats the barcode through the classification process; any failure becomes DVE0014 with the
     * converted file name.
     */
    private String getFormatedBarcode(String barcode, String convertedFileName) throws DVException {
        try {
            IClassifications classification = classificationFactory.getClasstficationProcess(environmentProperties.getUniqueReference());
            // checking formated barcode
            String format = classification.getFormattedBarcode(barcode);
            logger.info("formatted barcode :{}", format);

            return format;
        } catch (Exception e1) {
            logger.error("An error occurred while getting the classification for UniqueReference {}", environmentProperties.getUniqueReference());
            ErrorId error = new ErrorId("DVE0014", "Invalid Barcode. convertedFileName {{" + convertedFileName);
            throw new DVException(error);
        }
    }

    /**
     * Same 20 whole-MB threshold as uploadFile, but it passes the found barcode and a true flag to
     * bulk processing. Returns null when the upload stays synchronous.
     */
    private DocumentUploadResponse validateAndInitiateBulkUpload(List<MultipartFile> files, String barcode, String appId) {

        long totalSizeInBytes = files.stream().mapToLong(fileCheck -> {
            try {
                return fileCheck.getSize();
            } catch (Exception e1) {
                return 0;
            }
        }).sum();

        long totalSizeInKB = totalSizeInBytes / 1024;
        long totalSizeInMB = totalSizeInKB / 1024;
        if (totalSizeInMB > 20 && !barcode.equals("")) {
            DocumentUploadResponse response = new DocumentUploadResponse();
            response.setFileSize(true);
            try {
                bulkUploadServiceImp.saveBulkDetails(files, appId, barcode,true);
            } catch (IOException e) {
                throw new FileProcessingException("Error occurred during the bulk upload process",e);
            }
            logger.info("Bulk upload triggered due to large file size.");
            return response;
        }
        return null;
    }

    /**
     * A non-blank qrCode on the request is returned as it is; otherwise the first file is read.
     * getBarcode is reset to false just before the read, so a failed read ends with DVE0014.
     */
    private String getBarcodeFromFIle(DocumentUploadRequestVo vo) throws DVException {
        logger.info("step 5 - get barcode entered");

        if (vo.getQrCode() != null && !vo.getQrCode().trim().isEmpty()) {
            logger.info("barcode is: {}", vo.getQrCode());
            return vo.getQrCode();
        }


        String barcode;

        try {
            getBarcode = false;
            barcode = readBarCodeService.getBarCodeFromDocumentOld(vo.getFiles().get(0));
        } catch (Exception e) {
            if (!getBarcode) {
                logger.error("An Error occurred while getting the Barcode from DocumentId: {}", e.getMessage());
                ErrorId error = new ErrorId("DVE0014", "Invalid Barcode. convertedFileName {{" + vo.getConvertedFileName() + "}}");
                throw new DVException(error);
            } else {
                barcode = UUID.randomUUID().toString();
                vo.setOtherRec(true);
            }
        }
        logger.info("barcode is: {}", barcode);

        return barcode;
    }


    /**
     * Stepwise upload of one request's first file: scan, barcode, bulk hand-off, formatted barcode
     * and duplicate check, folder names then ids, record build and versioning, save, log, zip when
     * the type is not allowed, store bytes, Kafka, response. The record is saved before zipping,
     * so its metadata describes the unzipped upload while the stored bytes may be the zip.
     */
    @Override
    public DocumentUploadResponse uploadDoc(DocumentUploadRequestVo vo) throws DVException {
        Date uploadedDate = new Date();
        List<MainFIleData> mainFileData;

        this.scanFiles(vo.getFiles());
        logger.info("step 4 - [scan file] crossed");
        String barcode = getBarcodeFromFIle(vo);
        if (barcode.equals("")) {
            ErrorId error = new ErrorId("DVE0014", "Invalid Barcode. convertedFileName {{" + vo.getConvertedFileName());
            throw new DVException(error);
        }

        // The bulk check runs after the barcode read, so a large file still needs a readable
        // barcode or a qrCode.
        DocumentUploadResponse res = validateAndInitiateBulkUpload(vo.getFiles(), barcode, vo.getApplicationId());
        if (res != null)
            return res;

        String format = getFormatedBarcode(barcode, vo.getConvertedFileName());
        mainFileData = checkDuplicateDoc(format, vo);

        updateFolderStructureName(barcode, vo);
        updateFolderStructureId(vo);

        MainFIleData mainData = buildMainFileData(vo, barcode, uploadedDate);
        updateVersionDetails(mainData, mainFileData, vo);

        mainData = iDocumentViewerDao.saveMainData(mainData);
        this.saveDrawingLogs(mainData, null, ChangesLogEnnum.UPLOAD.getDescription());

        // Types outside ALLOWED_FILE_TYPES are wrapped in a zip holding the file under its own
        // name; downloads and getFile drop the .zip by name, and several readers unzip by name or
        // content type.
        if (!ALLOWED_FILE_TYPES.contains(mainData.getFileMetaData().getFileType().toLowerCase())) {
            zipFile(vo);
        }

        this.saveFile(vo, mainData, uploadedDate);

        this.sendforConvertor(mainData);

        return buildResponse(res, mainData, vo, uploadedDate);
    }

    /**
     * Returns the first session document as text. getFile writes it to the conversion path, its
     * content type is probed from the file name, and its bytes are decoded with the platform
     * charset.
     */
    @Override
    public ResponseEntity<?> getFileContent(String sessionId) throws DVException, IOException {
        DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
        if (session == null) {
            logger.error("DocumentViewer getExcelDocumentData: Session is empty");
            throw new DVException(ErrorCodes.SESSION_EXPIRED);
        }
        SessionInnerData innerData = session.getDocuments().get(0);
        File outputFile = getFile(innerData);
        if (!outputFile.exists()) {
            throw new FileNotFoundException("File not found: " + outputFile.getPath());
        }

        // Determine content type
        String contentType = Files.probeContentType(outputFile.toPath());

        // Read file content as a string
        String content = new String(Files.readAllBytes(outputFile.toPath()));

        // Return the content as a response
        return ResponseEntity.ok()
                .header("Content-Type", contentType)
                .body(content);
    }

    /**
     * Writes the first copy found (ORIGINAL_, then CONVERTED_, then the session collection) to the
     * conversion path under its stored name. Only the last branch unwraps a .zip and drops the
     * suffix, so notes.txt.zip is written as notes.txt.
     */
    private File getFile(SessionInnerData innerData) throws DVException, IOException {
        GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("ORIGINAL_" + innerData.getCollectionPrefix(),
                innerData.getDocumentId());
        File outputFile = null;
        if (file == null) {

            file = iDocumentViewerDao.getGridFsFileByQuery("CONVERTED_" + innerData.getCollectionPrefix(),
                    innerData.getDocumentId());
            if (file == null) {
                file = iDocumentViewerDao.getGridFsFileByQuery(innerData.getCollectionName(), innerData.getDocumentId());
                outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName().replaceFirst("(?i)\\.zip$", ""));
                byte[] bytes = getDecryptedAndUncompressedFile(file.getInputStream());
                Files.write(outputFile.toPath(), file.getFilename().toLowerCase().endsWith(".zip") ? unzipByteArray(bytes) : bytes);
            } else {
                byte[] bytes = getDecryptedAndUncompressedFile(file.getInputStream());
                outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName());
                Files.write(outputFile.toPath(), bytes);
            }
        } else {
            byte[] bytes = getDecryptedAndUncompressedFile(file.getInputStream());
            outputFile = new File(environmentProperties.getConvertionPath() + new File(file.getFilename()).getName());
            Files.write(outputFile.toPath(), bytes);
        }


        return outputFile;
    }

    /**
     * Replaces the request's files with one zip holding the first upload under its base name, with
     * intermediate files in the JVM temp directory. I/O errors are printed and leave the files
     * unchanged.
     */
    private void zipFile(DocumentUploadRequestVo vo) {
        try {
            MultipartFile fileDetail = vo.getFiles().get(0);
            String originalName = fileDetail.getOriginalFilename();
            // Keep only the file name so the zip stays inside the temp directory
            String baseName = originalName != null ? new File(originalName).getName() : null;

            // Create a temporary file with the original filename and extension
            File tempFile = File.createTempFile("temp", baseName); // Use original filename and extension
            fileDetail.transferTo(tempFile);

            // Define the zip output path, using the original filename and extension for the zip
            String zipFilePath = tempFile.getParent() + File.separator + baseName + ".zip"; // Append .zip extension

            // Create zip entry using the original filename and extension
            try (FileOutputStream fos = new FileOutputStream(zipFilePath);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

                // Add the file with the original filename and extension to the zip
                ZipEntry zipEntry = new ZipEntry(baseName); // Use original filename and extension
                // A single entry named after the base name, so unzipByteArray, which reads the
                // first entry, recovers the upload.
                zos.putNextEntry(zipEntry);

                // Read the file content and write it to the zip file
                byte[] buffer = new byte[1024];
                try (FileInputStream fis = new FileInputStream(tempFile)) {
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }

                zos.closeEntry();
                System.out.println("File zipped successfully: " + zipFilePath);

                // Update the vo object with the new zipped file
                File zippedFile = new File(zipFilePath);
                MultipartFile zippedMultipartFile = fileRetrivingHelperUtils.convert(zippedFile); // Convert zipped file to MultipartFile

                // Replace the original file in the vo with the zipped file
                vo.setFiles(new ArrayList<>());  // Clear existing files if necessary
                vo.getFiles().add(zippedMultipartFile);  // Add the zipped file to the list

                // Print original and zipped file sizes
                System.out.println("Original size: " + tempFile.length() + " bytes");
                System.out.println("Zipped size: " + zippedFile.length() + " bytes");

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup: Deleting the temporary file after zipping
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes of the first zip entry. Input with no readable entry, or an I/O error,
     * returns the input unchanged.
     */
    public byte[] unzipByteArray(byte[] zippedData) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(zippedData);
             ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream)) {

            ZipEntry zipEntry;
            // The loop body returns after the first entry, so later entries are never read.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                System.out.println("Extracting file: " + zipEntry.getName());

                // Use ByteArrayOutputStream to collect extracted content
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                zipInputStream.closeEntry();
                return outputStream.toByteArray(); // Return the extracted bytes
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zippedData;
    }
}
