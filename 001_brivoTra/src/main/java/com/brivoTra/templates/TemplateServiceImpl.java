/*
 * Manages document templates: it saves and reads template records that hold either frames or
 * signature-field positions, and it stores each template's source file in S3 or GridFS depending
 * on the configured database type. setFieldValues loads a template and writes the supplied values
 * onto the template PDF through appendTextToPdf. It then uploads the result into the template's
 * selected folder under a barcode built from that folder chain, and opens a digital-sign request
 * for the given signer. If the template has no Stamp or Signature fields, the filled PDF is
 * emailed instead. previewTemplate runs the same filling without uploading and records a PREVIEWED
 * audit entry.
 */
package com.brivoTra.templates;

import com.brivoTra.classification.IClassificationDaoImpl;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.digitalSign.DigitalDignRepo;
import com.brivoTra.digitalSign.DigitalSign;
import com.brivoTra.digitalSign.DigitalSignFields;
import com.brivoTra.digitalSign.DigitalSignService;
import com.brivoTra.digitalSign.DigitalSignServiceImpl;
import com.brivoTra.digitalSign.DigitalSignUser;
import com.brivoTra.emailUtil.SendEmail;
import com.brivoTra.ennum.ChangesLogEnnum;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileExplorer.FileExplorerServiceImpl;
import com.brivoTra.models.DocumentDrawingLogs;
import com.brivoTra.models.DocumentFileData;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.FileContentTypeEnum;
import com.brivoTra.models.Folder;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.ProductDetails;
import com.brivoTra.models.TemplateFrame;
import com.brivoTra.models.TemplateVo;
import com.brivoTra.models.Templates;
import com.brivoTra.models.Users;
import com.brivoTra.s3Bucket.S3BucketDao;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.brivoTra.userManager.IUserMangerDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TemplateServiceImpl {

	/**
	 * Field types are compared to STAMP and SIGNATURE case-insensitively in updateTemplateDetails,
	 * and only fields of these types become signing positions for the signer.
	 */
	public static final String STAMP = "Stamp";

	public static final String SIGNATURE = "Signature";

	private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);

	@Autowired
	private TemplateDaoImpl templateDaoImpl;

	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	@Autowired
	private DocumentViewerServiceImpl documentViewerServiceImpl;

	@Autowired
	private SendEmail emailService;

	@Autowired
	private DigitalSignService diSignInterface;

	@Autowired
	private DigitalDignRepo digitalDignRepo;

	@Autowired
	private FileExplorerServiceImpl fileExplorerService;

	@Autowired
	private IUserMangerDao iUserMangerDao;

	@Autowired
	DigitalSignServiceImpl digitalSignService;
	
	@Autowired
	EnvironmentProperties properties;

	@Autowired
	private EnvironmentProperties environmentProperties;
	
	@Autowired
	private S3BucketDao s3BucketDao;

	@Autowired
	private IClassificationDaoImpl productDao;

	/**
	 * These are request-map keys read by setFieldValues and previewTemplate. COPY_TO and
	 * HOLDER_NAME are not excluded from the field-value map, so a template field with either name
	 * also receives that value.
	 */
	private static final String COPY_TO="copyTo";

	private static final String HOLDER_NAME="File Name";

	private static final String SIGN_USER_NAME="signusername";

	private static final String SIGN_USER_MAIL="signusermail";

	private static final String TEMPLATE_ID="templateId";
	
	private static final String TEMPLATE_REFERENCE_NAME="templateReferenceName";

	/**
	 * Works as an upsert. When templateId matches a stored record, that record is edited and keeps
	 * its stored sequence number; otherwise a new record takes the sequence number from the
	 * request. Non-empty frames win over fields. If neither is supplied, an edited record keeps
	 * its existing frames and fields. The returned id is read from the saved record's _id.
	 */
	public TemplateVo saveTemplate(TemplateVo templateVo) throws IOException {
		Templates collection = new Templates();
		collection.setSequenceNumber(templateVo.getSequenceNumber());
		Templates edit = templateDaoImpl.getTemplateById(templateVo.getTemplateId());
		if (edit != null) {
			collection = edit;
		}
		collection.setTemplateName(templateVo.getTemplateName());
		collection.setTemplateType(templateVo.getTemplateType());
		collection.setFiletype(templateVo.getFiletype());
		// Only geometry and name are copied; frame ids are not stored, because getTemplateById
		// renumbers frames on every read.
		List<TemplateFrame> frames = new ArrayList<>();
		if (templateVo.getFrames() != null && templateVo.getFrames().size() > 0) {
			for (TemplateFrame frame : templateVo.getFrames()) {
				TemplateFrame cal = new TemplateFrame();
				cal.setHeight(frame.getHeight());
				cal.setName(frame.getName());
				cal.setWidth(frame.getWidth());
				cal.setX(frame.getX());
				cal.setY(frame.getY());
				frames.add(cal);
			}
			collection.setFrames(frames);
		} else if (templateVo.getFields() != null && templateVo.getFields().size() > 0) {
			// The true flag is what differs from the signing path in updateTemplateDetails, which
			// saves positions with false.
			List<DigitalSignFields> fields = diSignInterface.saveDigiSignPositions(templateVo.getFields(), true);
			collection.setFields(fields);
		}
		collection.setRequestJson(templateVo.getRequestJson());
		collection.setDocumentId(templateVo.getDocumentId());
		collection.setStorageLocation(templateVo.getStorageLocation());
		collection.setSelectedFolder(templateVo.getSelectedFolder());
		templateDaoImpl.saveTemplate(collection);
		log.info("Templated saved successfully... ");
		templateVo.setTemplateId(collection.get_id().toString());
		return templateVo;
	}

	/**
	 * Only "Barcode" and "OCRIndexing" are recognised, ignoring case; any other type yields an
	 * empty list, and a null type throws NullPointerException.
	 */
	public List<TemplateVo> getTemplatesByType(String type) {
		List<TemplateVo> vos = new ArrayList<>();
		if (type.equalsIgnoreCase("Barcode")) {
			buildVo(templateDaoImpl.getBarCodeTemplates(), vos);
		}
		if (type.equalsIgnoreCase("OCRIndexing")) {
			buildVo(templateDaoImpl.getQRCodeTemplates(), vos);
		}
		return vos;
	}

	public List<TemplateVo> getAllTemplates(Integer skipVal, Integer limitVal) {
		List<TemplateVo> vos = new ArrayList<>();
		buildVo(templateDaoImpl.getAllTemplates(skipVal, limitVal), vos);
		return vos;
	}

	public List<TemplateVo> getTemplatesByType(Integer skipVal, Integer limitVal, Integer type) {
		List<TemplateVo> vos = new ArrayList<>();
		buildVo(templateDaoImpl.getTemplatesBasedOnType(skipVal, limitVal, type), vos);
		return vos;
	}

	/**
	 * Counts by loading the full list for the type; returns 0 when the DAO gives null or an empty
	 * list.
	 */
	public Integer getTemplatesCount(Integer type) {
		Integer value = 0;
		List<Templates> vos = null;
		vos = templateDaoImpl.getTemplateList(type);
		if (vos != null && vos.size() > 0) {
			value = vos.size();
		}
		return value;
	}

	/**
	 * Returns an empty TemplateVo, not null, when no template matches. The changes to frames and
	 * fields are made on the loaded objects only and are not saved here.
	 */
	public TemplateVo getTemplateById(String templateId) {
		TemplateVo vo = new TemplateVo();
		Templates template = templateDaoImpl.getTemplateById(templateId);
		if (template != null) {
			vo.setTemplateId(template.get_id().toString());
			vo.setTemplateName(template.getTemplateName());
			vo.setTemplateType(template.getTemplateType());
			vo.setFiletype(template.getFiletype());
			if (template.getFrames() != null && !template.getFrames().isEmpty()) {
				List<TemplateFrame> frames = template.getFrames();
				// Frames get 1-based ids by list position, so the first frame is 1.
				for (int i=0;i<frames.size();i++) {
					frames.get(i).setId(i+1);
				}
				vo.setFrames(frames);
			}
			if (template.getFields() != null && !template.getFields().isEmpty()) {
				List<DigitalSignFields> fields = template.getFields();
				fields.stream().forEach(field -> {
					// Converts a page-relative top into an offset from the start of the document.
					// For example, top 120, pageHeight 842 and docIndex 2 give 120 + 842*2 = 1804.
					// Page height is truncated by intValue, and fields on page index 0 are left
					// unchanged.
					if (field.getPageHeight() != null && field.getDocIndex() != null && field.getDocIndex() > 0) {
						Double value = field.getTop() + (field.getPageHeight().intValue() * field.getDocIndex().intValue());
						field.setTop(value);
					}
				});
				vo.setFields(fields);
			}
			vo.setRequestJson(template.getRequestJson());
			vo.setSelectedFolder(template.getSelectedFolder());
			vo.setStorageLocation(template.getStorageLocation());
		}
		return vo;
	}

	public void deleteTemplateById(String templateId) {
		Templates template = templateDaoImpl.getTemplateById(templateId);
		if (template == null) {
			return;
		}
		template.setDeleted(true);
		templateDaoImpl.saveTemplate(template);
	}

	/**
	 * The metadata's documentId is the template id, which links the stored file back to its
	 * template.
	 */
	public void saveTemplateFile(MultipartFile file, String templateType, String templateName, String templateId)
			throws DVException {
		DBObject metaData = new BasicDBObject();
		metaData.put("fileName", file.getOriginalFilename());
		metaData.put("fileType", FileContentTypeEnum.getContentTypeByFileName(file.getOriginalFilename()));
		metaData.put("fileSize", file.getSize());
		metaData.put("documentId", templateId);
		metaData.put("templateName", templateName);
		metaData.put("templateType", templateType);
		metaData.put("uploadedDate", new Date());
		
		InputStream inputstream;
		try {
			inputstream = file.getInputStream();
		} catch (IOException e) {
			throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
		}
		
		// database type 4 stores files in the S3 bucket
		if (environmentProperties.getDatabaseType().intValue() == 4) {
			try {
				s3BucketDao.saveFile(inputstream, metaData,"TEMPLATE_FILE_COLLECTION"+templateId);
			} catch (IOException e) {
				log.error("An Error occured while saving the data to the S3 bucket {}",e.getMessage());
				throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
			}
		}
		else {
			iDocumentViewerDao.saveGridFsFile(inputstream, metaData, file.getOriginalFilename(),
					FileContentTypeEnum.getContentTypeByFileName(file.getOriginalFilename()),
					"TEMPLATE_FILE_COLLECTION");
		}
	}

	/**
	 * Mirrors the storage choice in saveTemplateFile. The GridFS lookup by template id runs on
	 * both paths, but the response content type is set only on the GridFS path. Both paths pass
	 * through getDecryptedAndUncompressedFile before the bytes are returned.
	 */
	public byte[] getTemplateFile(String templateId, HttpServletResponse response) throws DVException {
		// To Retrieve the File for the corresponding data
		log.info("Fetching the template file");
		GridFSDBFile file = iDocumentViewerDao.getGridFsFileByQuery("TEMPLATE_FILE_COLLECTION", templateId);
		if (environmentProperties.getDatabaseType().intValue() == 4) {
			InputStream inputStream = s3BucketDao.getFileByFileName("TEMPLATE_FILE_COLLECTION"+templateId);
			return documentViewerServiceImpl.getDecryptedAndUncompressedFile(inputStream);
		}
		response.setContentType(file.getContentType());
		return documentViewerServiceImpl.getDecryptedAndUncompressedFile(file.getInputStream());
	}

	/**
	 * Fills only the summary fields plus the API URL from properties; frames and fields are left
	 * out. Appends to the caller's list and returns that same list, so a null template list leaves
	 * it unchanged.
	 */
	private List<TemplateVo> buildVo(List<Templates> templates, List<TemplateVo> vos) {
		if (templates != null) {
			for (Templates temp : templates) {
				TemplateVo vo = new TemplateVo();
				vo.setTemplateId(temp.get_id().toString());
				vo.setTemplateName(temp.getTemplateName());
				vo.setTemplateType(temp.getTemplateType());
				vo.setStorageLocation(temp.getStorageLocation());
				vo.setApiUrl(properties.getApiUrl());
				vos.add(vo);
			}
		}
		return vos;
	}

	/**
	 * Fills a template and files the result, returning the new document's id. Order matters:
	 * values are assigned to the fields first, then the file is stamped, uploaded, and finally
	 * handed to updateTemplateDetails for signing.
	 */
	public String setFieldValues(Map<String, Object> dto, HttpServletResponse response) throws DVException, IOException {
		log.info("setting the fieldValues by Templates");
		String templateId = (String) dto.get(TEMPLATE_ID);
		String signUserName = (String) dto.get(SIGN_USER_NAME);
		String signUserMail = (String) dto.get(SIGN_USER_MAIL);
		String holderName = (String) dto.get(HOLDER_NAME);
		String ccAddress = (String) dto.get(COPY_TO);
		Map<String, String> keyValueMap = new HashMap<>();
		// Every entry except the id and signer keys becomes a candidate value; a null value
		// becomes "" so that the matching field is still set.
		for (Map.Entry<String, Object> entry : dto.entrySet()) {
			if (!TEMPLATE_ID.equals(entry.getKey()) && !SIGN_USER_NAME.equals(entry.getKey()) && !SIGN_USER_MAIL.equals(entry.getKey()) && !TEMPLATE_REFERENCE_NAME.equals(entry.getKey())) {
				if (entry.getValue() != null) {
					keyValueMap.put(entry.getKey(), entry.getValue().toString());
				}
				else {
					keyValueMap.put(entry.getKey(), "");
				}
			}
		}
		Templates template = templateDaoImpl.getTemplateById(templateId);
		if (ObjectUtils.isEmpty(template)) {
			throw new DVException("Template not found");
		}
		List<String> fieldNamesAndValues = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		if (!ObjectUtils.isEmpty(template)) {
			// Fields without a matching key keep their stored value and are still stamped later if
			// that value is non-null.
			for(DigitalSignFields field : template.getFields()) {
				if(keyValueMap.containsKey(field.getFieldName())) {
					field.setValue(keyValueMap.get(field.getFieldName()));
				}
				// Builds a tag string from tag-enabled fields only, for example
				// "Name:Ann,Policy:77" once the trailing comma is cut. It is passed to uploadFile
				// as a single-element list.
				if (Boolean.TRUE.equals(field.getTagEnable()) && field.getTagEnable() !=null) {
					sb.append(field.getFieldName()).append(":").append(field.getValue()).append(",");
				}
			}
		}
		if(sb.length() > 0) {
		    sb.setLength(sb.length() - 1);
		}
		fieldNamesAndValues.add(sb.toString());
		byte[] bytes = getTemplateFile(templateId, response);
		byte[] updatedBytes = bytes;
		List<DigitalSignFields> digiSignPosition = template.getFields();
		// Each appendTextToPdf call receives the output of the previous one, so all values
		// accumulate in one PDF.
		for (DigitalSignFields field : digiSignPosition) {
			if (field.getValue() != null) {
				updatedBytes = digitalSignService.appendTextToPdf(field.getValue(), updatedBytes, field);
			}
		}
		ByteArrayOutputStream signedPDF = new ByteArrayOutputStream();
		signedPDF.write(updatedBytes);
		String originalFilename = holderName + ".pdf";
		log.info("Going to create mockFile by Template for the file ");
		// uploadFile takes MultipartFile objects, so the bytes are wrapped in memory; the file
		// name is the holder name plus ".pdf", which becomes "null.pdf" when no holder name was
		// sent.
		MultipartFile multipartFile = new MockMultipartFile("record_finalized", originalFilename, "application/pdf", updatedBytes);
		List<MultipartFile> fileList = new ArrayList<>();
		fileList.add(multipartFile);
		String barcode = generateBarcodeBasedOnFolder(template.getSelectedFolder(), holderName);
		log.info("barcode generated by based on Folder");
		DocumentUploadResponse responses = fileExplorerService.uploadFile(fileList, null, null,
				template.getSelectedFolder().getFolderid(), fieldNamesAndValues, null, null, null, null, barcode, true, null, null, null,
				false, null, null, null, null, null, null, null, null, false, true, false, null);
		// Only the first uploaded file's data is used; its id becomes both the signing document
		// and the return value.
		String updatedDocId = responses.getFileDatas().get(0).getDocumentId();
		String updatedDocName = responses.getFileDatas().get(0).getDocumentName();
		updateTemplateDetails(templateId, updatedDocId, signUserName, signUserMail, ccAddress,updatedBytes, updatedDocName);
		log.info("Template Details updated successfully.....");
		return updatedDocId;
	}

	/**
	 * Builds the barcode path starting with "H/". It adds the product id of the first product
	 * named like the selected child folder, then "/name" for each deeper folder. The holder name
	 * is appended only when splitting on "/" gives fewer than 3 parts. For example, "H/P1" becomes
	 * "H/P1/Ann", while "H/P1/Sub" is returned as is. The top folder's own name is never added.
	 */
	private String generateBarcodeBasedOnFolder(Folder folder, String holderName) {
		StringBuilder builder = new StringBuilder();
		builder.append("H/");
		if (folder.getSelectedFolder() != null) {
		List<ProductDetails> product = productDao.getFolderByProductName(folder.getSelectedFolder().getFolderName());
		if (product!=null && product.size()>0) {
			builder.append(product.get(0).getProductId());
		}
		if (folder.getSelectedFolder().getSelectedFolder() != null) {
		getNestedFolderName(folder.getSelectedFolder().getSelectedFolder(), builder);
		}
		}
		String name = builder.toString();
		List<String> nameList = Arrays.asList(name.split("/"));
		if (nameList.size() < 3) {
			builder.append("/");
			builder.append(holderName);
		}
		return builder.toString();
	}

	/**
	 * Recurses down the selectedFolder chain, adding "/name" per level until a folder has no
	 * selection.
	 */
	private void getNestedFolderName(Folder folder, StringBuilder builder) {
		builder.append("/");
		builder.append(folder.getFolderName());
		if (folder.getSelectedFolder() != null) {
			getNestedFolderName(folder.getSelectedFolder(), builder);
		}
	}

	/**
	 * Creates a sign user with a cleared _id and the cc address, then a DigitalSign for the
	 * uploaded document. Every field gets the sign id. Stamp and Signature fields get the first
	 * listed user and are saved through saveDigiSignPositions. Other fields are only marked
	 * non-editable in memory. With no signing fields, the PDF is emailed to the signer and an
	 * empty list is returned.
	 */
	public List<DigitalSignFields> updateTemplateDetails(String templateId, String updatedDocId, String userName,
			String signInEmail, String ccAddress,byte[] updatedBytes, String docName) throws IOException {
		log.info("Entered into the updatedTemplateDetails for the template id");
		Templates templates = templateDaoImpl.getTemplateById(templateId);
		DigitalSignUser digitalSignUser = digitalDignRepo.createDigitalSignUserByUserNameAndEmail(userName, signInEmail);
		log.info("Digitalsign user created by using templates with templateId : {}",templateId);
		digitalSignUser.set_id(null);
		List<DigitalSignUser> digitalSignUsers = new ArrayList<>();
		digitalSignUser.setCcAddress(ccAddress);
		digitalSignUsers.add(digitalSignUser);
		DigitalSign digitalSign = digitalDignRepo.createDigitalByUserListAndDocId(digitalSignUsers, updatedDocId);
		log.info("DigitalSign created successfully...");
		List<DigitalSignFields> fields = templates.getFields();
		List<DigitalSignFields> updatedFields = new ArrayList<>();
		for(DigitalSignFields field : fields) {
			field.setDigiSignId(digitalSign.get_id().toString());
			DigitalSignUser user = digitalSign.getUsersList().get(0);
			user.set_id(null);
			if (STAMP.equalsIgnoreCase(field.getFieldType()) || SIGNATURE.equalsIgnoreCase(field.getFieldType())) {
				field.setDigiSignUsrId(user);
				updatedFields.add(field);
			}
			else {
				field.setEdit(false);
			}
			
		}
		if (updatedFields.isEmpty()) {
			log.info("updatedFields is empty so going to send email with File..");
			sendCompletedEmailWithFile(updatedBytes, signInEmail, ccAddress, docName);
			return Collections.emptyList();
		}
		return diSignInterface.saveDigiSignPositions(updatedFields, false);
		
	}

	/**
	 * Returns true when the DAO finds any template for the given user name.
	 */
	public boolean checkDuplicateUserByUserName(String userName) {
		Templates duplicateUser = templateDaoImpl.getUserByUserName(userName);
		if (duplicateUser != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sends the PDF with a fixed subject and body; docName becomes the attachment name and
	 * ccAddress the copy recipient.
	 */
	private void sendCompletedEmailWithFile(byte[] updatedBytes, String toAddress, String ccAddress, String docName)
			throws IOException {
		String content = "Please refer the attached document about your policy details";
		emailService.sendMailWithAttachment(updatedBytes, "application/pdf", content, "Policy Document",
				toAddress, ccAddress, docName);
	}

	/**
	 * Suggests the next sequence number: the latest template's number plus one, or the same number
	 * when that template is deleted, so it gets reused. For example, a live 7 gives 8 and a
	 * deleted 7 gives 7. Returns 1 when there is no template or no number.
	 */
	public Integer getTemplateSequenceNumber() {
		Templates latestTemplate = templateDaoImpl.getLatestTemplate();
		if (latestTemplate != null) {
			Integer sequenceNumber = latestTemplate.getSequenceNumber();
			boolean isDeleted = latestTemplate.isDeleted();
	        if (sequenceNumber != null) {
	            return isDeleted ? sequenceNumber : sequenceNumber + 1;
	        }
		}
		return 1;
	    
	}

	/**
	 * Stamps values like setFieldValues, but builds no tag string and does no upload or signing.
	 * Any exception, including a missing template reaching template.getFields(), is rethrown as a
	 * DVException carrying the original message.
	 */
	public byte[] previewTemplate(Map<String, Object> dto,HttpServletResponse response) throws DVException {
		try {
			String templateId = (String) dto.get(TEMPLATE_ID);
			Map<String, String> keyValueMap = new HashMap<>();
			for (Map.Entry<String, Object> entry : dto.entrySet()) {
				if (!TEMPLATE_ID.equals(entry.getKey()) && !SIGN_USER_NAME.equals(entry.getKey()) && !SIGN_USER_MAIL.equals(entry.getKey()) && !TEMPLATE_REFERENCE_NAME.equals(entry.getKey())) {
					keyValueMap.put(entry.getKey(),
					        entry.getValue() != null ? entry.getValue().toString() : "");
				}
			}
			Templates template = templateDaoImpl.getTemplateById(templateId);
			if (!ObjectUtils.isEmpty(template)) {
				for(DigitalSignFields field : template.getFields()) {
					if(keyValueMap.containsKey(field.getFieldName())) {
						field.setValue(keyValueMap.get(field.getFieldName()));
					}
				}
			}
			byte[] updatedBytes = getTemplateFile(templateId, response);
			List<DigitalSignFields> digiSignPosition = template.getFields();
			for (DigitalSignFields field : digiSignPosition) {
				if (field.getValue() != null) {
					updatedBytes = digitalSignService.appendTextToPdf(field.getValue(), updatedBytes, field);
				}
			}
			// The audit entry is written against the template's source documentId and the user
			// from the login context, and only after stamping succeeds.
			Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
			saveAuditLog(template.getDocumentId(), null, ChangesLogEnnum.PREVIEWED.getDescription(), loggedInUser.getUsername());
			log.info("Preview Document created successfully!");
			return updatedBytes;
		}catch (Exception e) {
			throw new DVException(e.getMessage());
		}
	}

	/**
	 * Records an audit entry timestamped now, with its type left null.
	 */
	private void saveAuditLog(String fileId, String data, String description, String userName) {
		DocumentDrawingLogs drawinglog = new DocumentDrawingLogs();
		drawinglog.setDocumentId(fileId);
		drawinglog.setData(data);
		drawinglog.setType(null);
		drawinglog.setModifieldData(LocalDateTime.now());
		drawinglog.setUserName(userName);
		drawinglog.setDescrption(description);
		iDocumentViewerDao.saveDocumentDrawingLogs(drawinglog);
	}

}
