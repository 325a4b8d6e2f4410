/*
 * Backs a file explorer over stored documents for the logged-in user. It builds a per-application
 * tree of groups, nested subgroups and files, and creates viewer sessions. It also moves, locks,
 * unlocks and soft-deletes documents, reports their properties, passes uploads on, and parses .msg
 * and .eml mail files. Most operations start by loading the current user through
 * LoginUserContextHolder: admins see every application user, while other users see the
 * applications mapped to them directly or through their roles. Reads and writes go through the
 * injected DAOs and MongoOperations. The tree builder groups query results one subgroup level at a
 * time and folds each file's lock flag into the lock flags of the folders above it.
 */
package com.brivoTra.fileExplorer;

import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.auxilii.msgparser.attachment.Attachment;
import com.auxilii.msgparser.attachment.FileAttachment;
import com.brivoTra.bulkupload.BulkUploadDetails;
import com.brivoTra.bulkupload.IBulUploadDao;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.ennum.ChangesLogEnnum;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileExplorer.model.CreateSessionRequest;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.models.Applications;
import com.brivoTra.models.DocumentDrawingLogs;
import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentUploadRequestVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.EditStatus;
import com.brivoTra.models.ExplorerDetails;
import com.brivoTra.models.ExplorerInnerData;
import com.brivoTra.models.FIleExplorerDetailsVo;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FilePropertiesVo;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.Folder;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MainFileOcrPages;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.ProductDetails;
import com.brivoTra.models.SessionCreateRequest;
import com.brivoTra.models.SessionInnerData;
import com.brivoTra.models.ThumbnailEnum;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.RoleManagerServiceImpl;
import com.brivoTra.roleManagement.model.RoleManagerVo;
import com.brivoTra.service.IAppendDocumentService;
import com.brivoTra.service.IDocumentViewerService;
import com.brivoTra.userManager.IUserMangerDao;
import com.lowagie.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bbottema.rtftohtml.impl.RTF2HTMLConverterRFCCompliant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service whose only instance fields are injected collaborators, so every call works from
 * its arguments plus the user currently held by LoginUserContextHolder.
 */
@Service
public class FileExplorerServiceImpl implements IFIleExplorerService {

	private static final Logger log = LoggerFactory.getLogger(FileExplorerServiceImpl.class);

	/**
	 * Explorer-side data access: filtered explorer queries, file groups, documents by group or
	 * subgroup level, lock saves, deletes and OCR page counts; setFileExplorerDao can replace it.
	 */
	@Autowired
	private IFileExplorerDao iFileExplorerDao;
	/**
	 * Upload and session-creation calls are handed to this service once users, permissions and
	 * document ids are resolved here.
	 */
	@Autowired
	private IDocumentViewerService iDocumentViewerService;
	/**
	 * Supplies users, per-user permissions and role permissions, which decide the applications,
	 * folders and viewer options a user gets.
	 */
	@Autowired
	private IUserMangerDao iUserMangerDao;
	/**
	 * Persists document main data, drawing logs and document sessions, and loads main data by id
	 * for the edit-status checks.
	 */
	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;
	/**
	 * Used directly for product records, file groups by name and per-page OCR text, without going
	 * through a DAO.
	 */
	@Autowired
	private MongoOperations mongoOperations;
	/**
	 * Provides the unique reference value that switches between stored and original file names,
	 * and the PDF conversion switch used in docUploadMain.
	 */
	@Autowired
	private EnvironmentProperties enviProps;
	/**
	 * Only used to fetch unmapped application folders when a move target is resolved.
	 */
	@Autowired
	private RoleManagerServiceImpl roleManagerService;
	/**
	 * Loads and saves bulk upload records for uploadBulkUploadStatus.
	 */
	@Autowired
	private IBulUploadDao bulUploadDao;
	/**
	 * Turns a server-side converted file into a MultipartFile so it can replace the uploaded
	 * files.
	 */
	@Autowired
	private FileRetrivingHelperUtils fileRetrivingHelperUtils;
	/**
	 * Merges several uploaded files into one, or converts files to PDF, before docUploadMain
	 * uploads them.
	 */
	@Autowired
	private IAppendDocumentService iAppendDocumentService;

	/**
	 * 
	 * call the getFileExplorerDetails dao method for every visible application
	 * 
	 * @param filterVos
	 * @return fileDetails
	 */
	@Override
	public ExplorerDetails getFileDetails(List<FilterVO> filterVos) {
		
		// The tags filter is kept aside so each file node can later be marked "true" or "false" by
		// tagsMatchedDocuments. It also stays in the filter list, so the DAO still receives it.
		FilterVO tagsVo = filterVos.stream().filter(a -> a.getFieldName().equalsIgnoreCase("fileMetaData.tags"))
				.findFirst().orElse(null);
		// Unless the unique reference equals the one special value checked here, a filter whose
		// display name is "File Name" is pointed at fileMetaData.orgFileName, so searches hit the
		// original upload name. Because the literal is on the left, a null reference counts as
		// "not special".
		if (!"Afnic".equals(enviProps.getUniqueReference())) {
			filterVos.stream().filter(a -> "File Name".equalsIgnoreCase(a.getName()))
					.forEach(a -> a.setFieldName("fileMetaData.orgFileName"));
		}
		// Passed to the DAO for every application. It is true for admins and for any user who has
		// a permissions record, and false only for a non-admin without one.
		boolean showlockdocuments = false;
		List<ExplorerInnerData> fileDatas = new ArrayList<>();
		// The userAccountName filter never reaches the DAO. It only narrows which application
		// users are queried, and it is stripped from the list before the per-application loop.
		FilterVO applicationFilter = filterVos.stream().filter(a -> a.getFieldName().equals("userAccountName"))
				.findFirst().orElse(null);
		List<Users> users = new ArrayList<>();
		List<String> folderIds = new ArrayList<>();
		List<String> subfolderIds = new ArrayList<>();
		// Maps a field name such as "subGroupId_1" to the checked folder ids at that depth. It is
		// filled only in the single-application case, through updateChildSubfolders.
		Map<String, List<String>> subFoldersChildMap = new HashMap<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (loggedInUser.getIsAdminUser()) {
			users = iUserMangerDao.getApplicationUsers();
			showlockdocuments = true;
		} else {
			UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			if (userPermissions != null) {
				showlockdocuments = true;
			}
			List<Applications> applications = new ArrayList<>();
			if (userPermissions != null) {
				// Direct application mappings go first. Each role's applications are added only
				// when their id (compared ignoring case) is not already in the list as it stood
				// before that role was processed, so repeats across roles collapse.
				applications.addAll(userPermissions.getMappedApplications());
				for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
					RolePermission rolePermission = iUserMangerDao.getRolePermission(role.getRoleId());
					if (rolePermission.getMappedApplications() != null) {
						applications.addAll(rolePermission.getMappedApplications().stream()
								.filter(app -> applications.stream().noneMatch(a -> a.getApplicationId()
										.equalsIgnoreCase(app.getApplicationId())))
								.collect(Collectors.toList()));
					}
				}
			}
			if (applications != null) {
				// With several applications, checked folders at every depth are flattened by
				// gatherFolderIds into the single folderIds list, which is later applied only as a
				// groupId filter.
				if (applications.size() > 1) {
					for (Applications mappedApplication : applications) {
						users.add(iUserMangerDao.getUserByUserId(mappedApplication.getApplicationId()));

						if (mappedApplication.getFolder() != null && !mappedApplication.getFolder().isEmpty()) {
							gatherFolderIds(mappedApplication.getFolder(), folderIds);
						}

					}
				}

				else if (applications.size() == 1) {
					// With exactly one application, checked top-level folders filter groupId and
					// checked second-level folders filter subGroupId. Deeper folders are looked at
					// only beneath a checked second-level folder, and they are collected by depth
					// into subFoldersChildMap.
					for (Applications mappedApplication : applications) {
						users.add(iUserMangerDao.getUserByUserId(mappedApplication.getApplicationId()));
						if (mappedApplication.getFolder() != null && !mappedApplication.getFolder().isEmpty()) {
							for (Folder folder : mappedApplication.getFolder()) {
								if (folder.getChecked()) {
									folderIds.add(folder.getFolderid());
								}
								if (folder.getSubfolders() != null && !folder.getSubfolders().isEmpty()) {
									for (Folder subfolder : folder.getSubfolders()) {
										if (subfolder.getChecked()) {
											if (subfolder.getSubfolders() != null
													&& !subfolder.getSubfolders().isEmpty()) {
												// Starting the depth at 1 makes the first level
												// under a subgroup use the key "subGroupId_1";
												// updateChildSubfolders stops descending after depth
												// 2.
												updateChildSubfolders(subfolder.getSubfolders(), subFoldersChildMap, 1);
											}
											subfolderIds.add(subfolder.getFolderid());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A value of "All" in any case keeps every user. Any other value keeps only users whose
		// username equals it ignoring case, so "Sales" keeps a user named "sales".
		if (applicationFilter != null && !applicationFilter.getValueAsString().equalsIgnoreCase("All")) {
			users = users.stream()
					.filter(a -> a.getUsername().equalsIgnoreCase(applicationFilter.getValueAsString()))
					.collect(Collectors.toList());
		}
		// The filter list is rebuilt without userAccountName, so the emptiness check later only
		// counts filters that really went to the DAO.
		filterVos = filterVos.stream().filter(a -> !a.getFieldName().equals("userAccountName"))
				.collect(Collectors.toList());
		for (Users user : users) {
			List<FilterVO> eachApplicationFilters = new ArrayList<>();
			// Each application gets a fresh list: the caller's filters, then folder filters. The
			// userAccountId IN filter for this application is passed to the DAO as a separate
			// argument.
			FilterVO appFilter = getApplicationFilterVo(user.get_id().toString());
			eachApplicationFilters.addAll(filterVos);
			if (folderIds != null && !folderIds.isEmpty()) {
				FilterVO folderFilter = getFolderFilter(folderIds, "groupId");
				eachApplicationFilters.add(folderFilter);
			}
			if (subfolderIds != null && !subfolderIds.isEmpty()) {
				FilterVO subfolderFilter = getFolderFilter(subfolderIds, "subGroupId");
				eachApplicationFilters.add(subfolderFilter);
			}
			// Each depth key becomes its own IN filter; for example {"subGroupId_1": [a, b]}
			// yields subGroupId_1 IN [a, b].
			if (!subFoldersChildMap.isEmpty()) {
				for (String key : subFoldersChildMap.keySet()) {
					FilterVO childFilter = getFolderFilter(subFoldersChildMap.get(key), key);
					eachApplicationFilters.add(childFilter);
				}
			}
			List<FIleExplorerDetailsVo> datas = iFileExplorerDao.getFileExplorerDetails(eachApplicationFilters,
					appFilter, showlockdocuments);
			// An application with no matching files is dropped only when real filters were given.
			// With no filters it still appears as an empty APPLICATION node, so the tree lists
			// every visible application.
			if (datas.size() == 0 && filterVos.size() > 0) {
				continue;
			}
			// The application node uses the user's id and username; its name and orgFileName are
			// both the username.
			ExplorerInnerData applicationData = new ExplorerInnerData();
			applicationData.setId(user.get_id().toString());
			applicationData.setName(user.getUsername());
			applicationData.setOrgFileName(user.getUsername());
			applicationData.setType("APPLICATION");
			if (datas.size() > 0) {
				applicationData.setChilds(getExplorerDataForParticularApplication(datas, tagsVo));
			} else {
				applicationData.setChilds(new ArrayList<>());
			}
			
			fileDatas.add(applicationData);
		}
		ExplorerDetails fileDetails = new ExplorerDetails();
		fileDetails.setDatas(fileDatas);
		return fileDetails;
	}

	/**
	 * 
	 * resolve the application user and pass the upload on to the document viewer service
	 * 
	 * @return DocumentUploadResponse
	 * @throws DVException
	 */
	@Override
	public DocumentUploadResponse uploadFile(List<MultipartFile> files, String groupName, String subGroupName,
			String userId, List<String> tags, String groupId, String subGroupId, String qrTemplateId,
			String ocrTemplateId, String qrCode, boolean isRevision, String linkId, 
			String expiryDate, String fileRefId, boolean fileConverted, String subGroupId1,  String subGroupId2,  String subGroupName1, String subGroupName2,
					String subGroupId3,  String subGroupId4,  String subGroupName3, String subGroupName4, boolean signDoc, boolean isUploadByTemplate, boolean isBulkUpload, String convertedFileName) throws DVException {
		// userId is looked up as an application user. When it resolves, that user's id and
		// username go to the viewer service; otherwise both are passed as null.
		String id = null;
		String name = null;
		if (userId != null) {
			Users user = iUserMangerDao.getUserByUserId(userId);
			if (user != null) {
				id = user.get_id().toString();
				name = user.getUsername();
			}
		}
		// The viewer service takes the resolved id and name in place of userId, takes linkId and
		// expiryDate in other positions, and gets null in the slot that follows expiryDate. Keep
		// the argument order aligned with that signature when either side changes.
		return iDocumentViewerService.uploadFile(files, groupName, subGroupName, 
				tags, groupId, id, name, subGroupId, linkId, expiryDate, null, qrTemplateId,  ocrTemplateId, qrCode, isRevision, fileRefId,  fileConverted, subGroupId1,  subGroupId2,  subGroupName1,  subGroupName2,
			subGroupId3,  subGroupId4,  subGroupName3,  subGroupName4, signDoc, isUploadByTemplate, isBulkUpload, convertedFileName);
	}

	/**
	 * 
	 * Lock & UnLock files in subgroup level
	 * @param subgroupId
	 * @param isLock
	 * @param key
	 * 
	 */
	@Override
	public void LockSubGroupFiles(String subgroupId, boolean isLock, String key) {
		// The group record is updated and saved first, then every document returned for subgroupId
		// and key gets the same flag. lockedBy is set to the current user even when unlocking, and
		// each document is saved on its own, so a failure partway leaves earlier saves in place.
		FileGroup fileGroup = iFileExplorerDao.getFileGroupById(subgroupId);
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
			fileGroup.setLocked(isLock);
			fileGroup.setLockedBy(loggedInUser.getUsername());
			iFileExplorerDao.saveFileGroup(fileGroup);

			List<MainFIleData> mainFIleDatas = iFileExplorerDao.getDocumentBySubGroupId(subgroupId, key);
			for (MainFIleData mainFIleData : mainFIleDatas) {
				mainFIleData.setLocked(isLock);
				mainFIleData.setLockedBy(loggedInUser.getUsername());
				iFileExplorerDao.saveLockorUnLockFile(mainFIleData);
			}
	}

	/**
	 * 
	 * Mark that the file is being viewed/edited.
	 * 
	 * @param fileId
	 * 
	 */
	@Override
	public void updateViewed(String fileId) {

		// A missing document is ignored. Otherwise the document is marked as under edit by the
		// current user name with the current time, which is the mark createSession and
		// createSessiondown check before they refuse an edit session.
		MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
		if (document != null) {
			EditStatus editStatus = new EditStatus();
			String userName = LoginUserContextHolder.getAppUserName();
			editStatus.setUsername(userName);
			editStatus.setLastModified(new Date());
			editStatus.setUnderEdit(true);
			document.setEditStatus(editStatus);
			iDocumentViewerDao.saveMainData(document);			
		}
	}

	/**
	 * 
	 * marks that the file is closed from edit and view
	 * 
	 * @param sessionId
	 * @param position
	 * 
	 */
	@Override
	public void updateFileIsClosed(String sessionId, Integer position) {

			// position indexes the session's document list, so an index outside that list makes
			// List.get throw. Only the underEdit flag is cleared; the stored user name and time
			// stay. The document is saved even when it had no edit status.
			DocumentSession session = iDocumentViewerDao.getDocumentSession(sessionId);
			if(session != null) {
				SessionInnerData innerData = session.getDocuments().get(position);
				String fileId = innerData.getDocumentId();
				MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
				if (document != null) {
					EditStatus editStatus = document.getEditStatus();
					if(editStatus != null) {
						editStatus.setUnderEdit(false);
						document.setEditStatus(editStatus);
					}
					iDocumentViewerDao.saveMainData(document);
				}
			}
		
	
	}

	

	/**
	 * Resolves the application with id appId among those the user can see, for use as a move
	 * target. Its folder list is replaced by the subfolders of the unmapped-application folder
	 * whose name matches the application name, compared ignoring case.
	 */
	@Override
	public Applications getDocumentOfMoveFile(String appId) {
		String userId = LoginUserContextHolder.getAppUserID();
		Users  user    = iUserMangerDao.getUserByUserId(userId);
		List<Users> applicationUsers = new ArrayList<>();
		List<Applications> applications = new ArrayList<>();
		// Admins get every application user, each turned into a checked Applications entry by
		// setApplications.
		if(user.isAdminUser) {
		applicationUsers = iUserMangerDao.getApplicationUsers();
		
		applications = applicationUsers.stream().map(applicationUser -> {
			 return setApplications(applicationUser);
		}).collect(Collectors.toList());
	} else {
		UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(userId);
		// Non-admins start from their direct mappings; role applications are appended only when no
		// entry with the exact same id exists yet.
		applications = userPermissions.getMappedApplications();
		for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
			RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
			if (roleVa.getMappedApplications() != null) {
				for (Applications application : roleVa.getMappedApplications()) {
					if (!applications.stream().anyMatch(a -> a.getApplicationId().equals(application.getApplicationId()))) {
						applications.add(application);
					}
				}
			}
		}
	}
		 // Starts as a blank Applications object and is replaced by the entry whose id equals
		 // appId. The loop does not stop early, so the last matching entry wins.
		 Applications getMoveApp = new Applications();
			for(Applications application : applications) {
			 if(appId.equals(application.getApplicationId())) {
				 getMoveApp = application;
			 }
		 }
				// When a folder name matches the application name, that folder's subfolders become
				// the application's folder tree in the returned object.
				List<Folder> unmappedApplications = roleManagerService.getUnmappedApplications(appId);
				for (Folder folder : unmappedApplications) {
					if (getMoveApp.getApplicationName().equalsIgnoreCase(folder.getFolderName())) {
						getMoveApp.setFolder(folder.getSubfolders());
					}
				}
		 
		return getMoveApp;
		
	}
	/**
	 * Builds a checked Applications entry from a user, using the user's id as the application id
	 * and the username as the application name.
	 */
	public Applications setApplications(Users user) {
		Applications application = new Applications();
		application.setApplicationId(user.get_id().toString());
		application.setApplicationName(user.getUsername());
		application.setChecked(true);
		return application;
	}

	/**
	 * Moves a document to a new group and, when given, a subgroup, and writes a MOVED drawing log.
	 * The whole call does nothing when movefileId, groupId or groupName is null.
	 */
	@Override
	public void moveFile(String movefileId, String groupId, String groupName, String subGroupId, String subGroupName) throws DVException {
		if (movefileId != null && groupId != null && groupName != null) {        
			MainFIleData document = iFileExplorerDao.getDocumentByFileId(movefileId);
			// Moving into the subgroup the document already has (same id and name) is refused with
			// UNABLE_TO_MOVE_SAME_FOLDER.
			if(document.getSubGroupId() != null && document.getSubGroupName() != null  && document.getSubGroupId().equals(subGroupId) && document.getSubGroupName().equals(subGroupName)) {
				throw new DVException(ErrorCodes.UNABLE_TO_MOVE_SAME_FOLDER);
			}
			// The literal "undefined" is treated as "no subgroup". A request with no subgroup, in
			// that sense, into the document's current group is refused the same way.
			if((subGroupId == null && subGroupName == null || (subGroupId != null && subGroupId.equals("undefined"))) && (subGroupName != null && subGroupName.equals("undefined")) && document.getGroupId().equals(groupId) && document.getGroupName().equals(groupName)) {
				throw new DVException(ErrorCodes.UNABLE_TO_MOVE_SAME_FOLDER);
			}
			// The subgroup is applied when both id and name are non-null and the name is not
			// "undefined"; otherwise both subgroup fields are cleared. The deeper subGroupId_1 to
			// subGroupId_5 fields are not touched by a move.
			if((subGroupId != null && subGroupName != null || (subGroupId != null && !subGroupId.equals("undefined"))) && (subGroupName != null && !subGroupName.equals("undefined"))) {
				document.setSubGroupId(subGroupId);
				document.setSubGroupName(subGroupName);
			}
			else {
				document.setSubGroupId(null);
				document.setSubGroupName(null);
			}
			document.setGroupId(groupId);
			document.setGroupName(groupName);
			Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
			// The drawing log is written before the document is saved. It records the moving user
			// under the MOVED description.
			saveDrawingLogs(document.get_id().toString(), null, ChangesLogEnnum.MOVED.getDescription(), loggedInUser.getUsername());
			iDocumentViewerDao.saveMainData(document);
		}
	}

	
	
	/**
	 * 
	 * call the createDocumentSessionId method
	 * 
	 * @param request
	 * @return created session
	 * @throws DVException
	 */
	@Override
	public DocumentSessionResponse createSession(CreateSessionRequest request) throws DVException {
		// The request may name a whole folder at any level or a single file; folder ids take
		// priority over fileId.
		String groupId = request.getGroupId();
		String fileId = request.getFileId();
		String subGroupId = request.getSubGroupId();
		String subGroupId1 = request.getSubGroupId1();
		String subGroupId2 = request.getSubGroupId2();
		String subGroupId3 = request.getSubGroupId3();
		String subGroupId4 = request.getSubGroupId4();
		String subGroupId5 = request.getSubGroupId5();
		boolean isViewOnly  = request.isViewOnly();
		LocalDateTime expiryDate = request.getExpiryDate();
		SessionCreateRequest sessionRequest = new SessionCreateRequest();
		
		List<String> documentIds = new ArrayList<>();
		// The first non-null id in the order groupId, subGroupId, subGroupId1 to subGroupId5
		// decides which documents are loaded; fileId is used only when all of them are null.
		if (groupId != null || subGroupId != null || subGroupId1 != null || subGroupId2 != null || subGroupId3 != null || subGroupId4 != null || subGroupId5 != null) {
			List<MainFIleData> documents = new ArrayList<>();
			if (groupId != null) {
				documents = iFileExplorerDao.getDocumentsByGroupId(groupId);				
			} else if (subGroupId != null) {
				documents = iFileExplorerDao.getDocumentBySubGroupId(subGroupId);				
			} 
			else if(subGroupId1 != null) {
				// Deeper levels are queried by field name, so subGroupId1 matches documents whose
				// "subGroupId_1" equals the value.
				documents = iFileExplorerDao.getDocumentBySubGroup(subGroupId1, "subGroupId_1");				
			}
			else if(subGroupId2 != null) {
				documents = iFileExplorerDao.getDocumentBySubGroup(subGroupId2, "subGroupId_2");				
			}
			else if(subGroupId3 != null) {
				documents = iFileExplorerDao.getDocumentBySubGroup(subGroupId3, "subGroupId_3");				
			}
			else if(subGroupId4 != null) {
				documents = iFileExplorerDao.getDocumentBySubGroup(subGroupId4, "subGroupId_4");				
			}
			else if(subGroupId5 != null) {
				documents = iFileExplorerDao.getDocumentBySubGroup(subGroupId5, "subGroupId_5");				
			}
			// When the folder holds no documents, the request's document id list is left unset.
			if (!documents.isEmpty()) {
				for (MainFIleData document : documents) {
					documentIds.add(document.get_id().toString());
				}
				sessionRequest.setDocumentIds(documentIds);
			}
		} else  if (fileId != null) {
			documentIds.add(fileId);
			sessionRequest.setDocumentIds(documentIds);
		}

		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		// Admins get download, print, mail and annotation options. Others copy these four options
		// from their permissions, and a user without permissions gets all four set to false.
		if (loggedInUser.getIsAdminUser()) {
			sessionRequest.setShowDownloadOption(true);
			sessionRequest.setShowPrintOption(true);
			sessionRequest.setShowSendMailOption(true);
			sessionRequest.setShowAnnotations(true);
		} else {
			UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(loggedInUser.get_id().toString());

			if (userPermissions != null) {
				sessionRequest.setShowDownloadOption(userPermissions.getShowDownloadOption());
				sessionRequest.setShowPrintOption(userPermissions.getShowPrintOption());
				sessionRequest.setShowSendMailOption(userPermissions.getShowMailOption());
				sessionRequest.setShowAnnotations(userPermissions.getShowAnnotations());
			} else {
				sessionRequest.setShowDownloadOption(false);
				sessionRequest.setShowPrintOption(false);
				sessionRequest.setShowSendMailOption(false);
				sessionRequest.setShowAnnotations(false);
			}
		}
		// For an editable session, each document is checked in turn. If another user, compared by
		// user name, has it marked under edit, the call fails with VIEW_AND_EDIT_ACCESS_DENIED.
		// The caller's own edit mark does not block.
		if(!isViewOnly) {
			List<String> getDocumentIds = new ArrayList<>();
			getDocumentIds.addAll(sessionRequest.getDocumentIds());
			for(String docId : getDocumentIds) {
				MainFIleData data = iDocumentViewerDao.getMainFileDataById(docId);
				EditStatus editStatus = data.getEditStatus();
				if(editStatus != null && editStatus.isUnderEdit() && editStatus.getUsername() != null && !editStatus.getUsername().equals(LoginUserContextHolder.getAppUserName())) {
					throw new DVException(ErrorCodes.VIEW_AND_EDIT_ACCESS_DENIED);
				}
			}
		}
		// The expiry from the request is passed through unchanged to the viewer service.
		return iDocumentViewerService.createDocumentSessionId(sessionRequest, expiryDate);
	}
	
	
	/**
	 * Works like createSession but accepts only a group, a subgroup or a single file, sets no
	 * expiry, and ends in createDocumentSessionDown. Here the document id list is set even when
	 * the folder query returns nothing.
	 */
	@Override
	public DocumentSessionResponse createSessiondown(String groupId, String fileId, String subGroupId, boolean isViewOnly) throws DVException {
		SessionCreateRequest sessionRequest = new SessionCreateRequest();
		List<String> documentIds = new ArrayList<>();
		if (groupId != null || subGroupId != null) {
			List<MainFIleData> documents = new ArrayList<>();
			if (groupId != null) {
				documents = iFileExplorerDao.getDocumentsByGroupId(groupId);
			} else {
				documents = iFileExplorerDao.getDocumentBySubGroupId(subGroupId);
			}
			for (MainFIleData document : documents) {
				documentIds.add(document.get_id().toString());
			}
			sessionRequest.setDocumentIds(documentIds);
		} else if (fileId != null) {
			documentIds.add(fileId);
			sessionRequest.setDocumentIds(documentIds);
		}

		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (loggedInUser.getIsAdminUser()) {
			sessionRequest.setShowDownloadOption(true);
			sessionRequest.setShowPrintOption(true);
			sessionRequest.setShowSendMailOption(true);
			sessionRequest.setShowAnnotations(true);
		} else {
			UserPermissions userPermissions = iUserMangerDao
					.getUserPermissionsByUserId(loggedInUser.get_id().toString());

			if (userPermissions != null) {
				sessionRequest.setShowDownloadOption(userPermissions.getShowDownloadOption());
				sessionRequest.setShowPrintOption(userPermissions.getShowPrintOption());
				sessionRequest.setShowSendMailOption(userPermissions.getShowMailOption());
				sessionRequest.setShowAnnotations(userPermissions.getShowAnnotations());
			} else {
				sessionRequest.setShowDownloadOption(false);
				sessionRequest.setShowPrintOption(false);
				sessionRequest.setShowSendMailOption(false);
				sessionRequest.setShowAnnotations(false);
			}
		}
		if(!isViewOnly) {
			List<String> getDocumentIds = new ArrayList<>();
			getDocumentIds.addAll(sessionRequest.getDocumentIds());
			for(String docId : getDocumentIds) {
				MainFIleData data = iDocumentViewerDao.getMainFileDataById(docId);
				EditStatus editStatus = data.getEditStatus();
				if(editStatus != null && editStatus.isUnderEdit() && editStatus.getUsername() != null && !editStatus.getUsername().equals(LoginUserContextHolder.getAppUserName())) {
					throw new DVException(ErrorCodes.VIEW_AND_EDIT_ACCESS_DENIED);
				}
			}
		}
		return iDocumentViewerService.createDocumentSessionDown(sessionRequest);
	}

	/**
	 * 
	 * Lock & UnLock files
	 * @param fileId
	 * @param isLock
	 * 
	 */
	@Override
	public void lockOrUnlockFile(String fileId, boolean isLock) {
		// Locking is always accepted: lockedBy becomes the current user and a "Lock" log is
		// written.
		MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		document.setLocked(isLock);
		if (isLock) {
			document.setLockedBy(loggedInUser.getUsername());
			// this is to save the documents drawing logs
			saveDrawingLogs(fileId, null, "Lock", loggedInUser.getUsername());
		}
		else if(loggedInUser.isAdminUser || document.getLockedBy().equals(loggedInUser.getUsername())) {
			saveDrawingLogs(fileId, null, "unlock", document.getLockedBy());
		}
		else {
			// A refused unlock returns before the save, so the unlocked flag set in memory earlier
			// is never stored.
			return;
		}
		iFileExplorerDao.saveLockorUnLockFile(document);
	}

	//this saves a drawing log entry for the document
	private void saveDrawingLogs(String fileId, String data, String description, String userName) {
		// Each entry stores the document id, optional data, the description and the user name,
		// with a null type and the current local time.
		DocumentDrawingLogs drawinglog = new DocumentDrawingLogs();
		drawinglog.setDocumentId(fileId);
		drawinglog.setData(data);
		drawinglog.setType(null);
		drawinglog.setModifieldData(LocalDateTime.now());
		drawinglog.setUserName(userName);
		drawinglog.setDescrption(description);
		iDocumentViewerDao.saveDocumentDrawingLogs(drawinglog);
	}

	/**
	 * 
	 * Delete files either singly or by group or subgroup level
	 * @param groupId
	 * @param fileId
	 * @param subGroupId 
	 * 
	 */
	@Override
	public void deleteDocument(String groupId, String fileId, String subGroupId, String subGroupId1, String subGroupId2, String subGroupId3, String subGroupId4, String subGroupId5) {
		// Only the first applicable target is deleted, checked in the order groupId, fileId,
		// subGroupId, subGroupId1 to subGroupId5. A fileId that is empty or "undefined" (any case)
		// is skipped. Documents are flagged as deleted before being passed to the DAO delete.
		if (groupId != null) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentsByGroupId(groupId);
			for (MainFIleData document : documents) {
				document.setIsDeleted(true);
				iFileExplorerDao.deleteDocument(document);
			}
		} else if (!StringUtils.isEmpty(fileId) && !"undefined".equalsIgnoreCase(fileId)) {
			MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
			document.setIsDeleted(true);
			iFileExplorerDao.deleteDocument(document);
		} else if (subGroupId != null) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId(subGroupId);
			deleteMainFileData(documents);
		}
		else if(subGroupId1 != null ) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId1(subGroupId1);
			deleteMainFileData(documents);
		}
		else if(subGroupId2 != null ) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId2(subGroupId2);
			deleteMainFileData(documents);
		}
		else if(subGroupId3 != null ) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId3(subGroupId3);
			deleteMainFileData(documents);
		}
		else if(subGroupId4 != null ) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId4(subGroupId4);
			deleteMainFileData(documents);
		}
		else if(subGroupId5 != null ) {
			List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId5(subGroupId5);
			deleteMainFileData(documents);
		}
	}

	/**
	 * Flags each listed document as deleted and passes it to the DAO delete one at a time; an
	 * empty list does nothing.
	 */
	public void deleteMainFileData(List<MainFIleData> documents) {
		for (MainFIleData document : documents) {
			document.setDeleted(true);
			iFileExplorerDao.deleteDocument(document);
		}
	}

	/**
	 * 
	 * this is to get the file properties either singly or multiple
	 * 
	 * @param groupId
	 * @param fileId
	 * @param subGroupId
	 * @return fileProperties
	 */
	@Override
	public List<FilePropertiesVo> getFileProperties(String groupId, String fileId, String subGroupId) {

		// A group or subgroup lists all of its documents, a lone fileId gives one entry, and when
		// all three arguments are null the result is an empty list.
		List<FilePropertiesVo> properties = new ArrayList<>();
		if (groupId != null || subGroupId != null) {
			List<MainFIleData> documents;
			if (groupId != null) {
				documents = iFileExplorerDao.getDocumentsByGroupId(groupId);
			} else {
				documents = iFileExplorerDao.getDocumentBySubGroupId(subGroupId);
			}
			for (MainFIleData document : documents) {
				FilePropertiesVo vo = new FilePropertiesVo();
				vo.setDocumentId(document.get_id().toString());
				// A non-null unique reference other than the special value shows the original
				// upload name. A null reference or the special value shows the stored file name,
				// which differs from getFileDetails, where null counts as not special.
				if(enviProps.getUniqueReference() != null && !enviProps.getUniqueReference().equals("Afnic")) {
					vo.setDocumentName(document.getFileMetaData().getOrgFileName());
				} else {
					vo.setDocumentName(document.getFileMetaData().getFileName());
				}			
				// Bytes are divided by 1024 and formatted with up to two decimals. Locale.ROOT
				// keeps the decimal separator a dot so parseFloat can read it back; for example
				// 1000 bytes gives 0.9765625, formatted as "0.98".
				vo.setDocumentSize(Float.parseFloat(
						new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(document.getFileMetaData().getFileSize() / (float) 1024)));
				vo.setDocumentType(document.getFileMetaData().getFileType());
				// Upload time is rendered as dd-MM-yyyy HH:mm:ss.
				vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
				vo.setUploader(document.getUserAccountName());
				String groupName = document.getGroupName();
				String subGroupName = document.getSubGroupName();
				// The index reads "Group - Subgroup" when both names exist, or just the group
				// name; with no group name it is left unset.
				if (groupName != null && subGroupName != null) {
					vo.setIndex(document.getGroupName() + " - " + document.getSubGroupName());
				} else if (groupName != null) {
					vo.setIndex(document.getGroupName());
				}
				vo.setOcrtext(document.getFileMetaData().getOcrText());
				vo.setCreatedByName(document.getCreatedByName());
				// Tags are joined with " , " and no trailing separator, so [a, b, c] becomes "a ,
				// b , c"; missing tags give an empty string.
				String tags = "";
				if (document.getFileMetaData().getTags() != null) {
					for (int i = 0; i < (document.getFileMetaData().getTags()).size(); i++) {
						if (i != (document.getFileMetaData().getTags()).size() - 1)
							tags += document.getFileMetaData().getTags().get(i) + " , ";
						else
							tags += document.getFileMetaData().getTags().get(i);
					}
				}
				vo.setTags(tags);
				// The page count comes from the DAO, keyed by the document's id.
				vo.setTotalPages(iFileExplorerDao.getPageCount(document.get_id().toString()));
				properties.add(vo);
			}
		} else if (fileId != null) {
			MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
			FilePropertiesVo vo = new FilePropertiesVo();
			vo.setDocumentId(document.get_id().toString());
			if(enviProps.getUniqueReference() != null && !enviProps.getUniqueReference().equals("Afnic")) {
				vo.setDocumentName(document.getFileMetaData().getOrgFileName());
			} else {
				vo.setDocumentName(document.getFileMetaData().getFileName());
			}			
			vo.setDocumentSize(Float.parseFloat(
					new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(document.getFileMetaData().getFileSize() / (float) 1024)));
			vo.setDocumentType(document.getFileMetaData().getFileType());
			vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
			vo.setUploader(document.getUserAccountName());
			String groupName = document.getGroupName();
			String subGroupName = document.getSubGroupName();
			if (groupName != null && subGroupName != null) {
				vo.setIndex(document.getGroupName() + " - " + document.getSubGroupName());
			} else if (groupName != null) {
				vo.setIndex(document.getGroupName());
			}
			vo.setOcrtext(document.getFileMetaData().getOcrText());
			vo.setCreatedByName(document.getCreatedByName());
			String tags = "";
			if (document.getFileMetaData().getTags() != null) {
				for (int i = 0; i < (document.getFileMetaData().getTags()).size(); i++) {
					if (i != (document.getFileMetaData().getTags()).size() - 1)
						tags += document.getFileMetaData().getTags().get(i) + " , ";
					else
						tags += document.getFileMetaData().getTags().get(i);
				}
			}
			vo.setTags(tags);
			vo.setTotalPages(iFileExplorerDao.getPageCount(fileId));
			properties.add(vo);
		}
		return properties;
	}
	
	
	/**
	 * Adds entries for every fileId, then every document in each groupId, then every document in
	 * each subGroupId, in that order. A document reached through more than one list appears more
	 * than once, and all three lists must be non-null because isEmpty is called on each.
	 */
	@Override
	public List<FilePropertiesVo> getFilePropertiesList(List<String> fileIds, List<String> groupIds, List<String> subGroupIds) {

		List<FilePropertiesVo> properties = new ArrayList<>();
		if (!fileIds.isEmpty()) {
			for(String fileId : fileIds) {
				MainFIleData document = iFileExplorerDao.getDocumentByFileId(fileId);
				FilePropertiesVo vo = new FilePropertiesVo();
				vo.setDocumentId(document.get_id().toString());
				if(enviProps.getUniqueReference() != null && !enviProps.getUniqueReference().equals("Afnic")) {
					vo.setDocumentName(document.getFileMetaData().getOrgFileName());
				} else {
					vo.setDocumentName(document.getFileMetaData().getFileName());
				}
				vo.setDocumentSize(Float.parseFloat(
						new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(document.getFileMetaData().getFileSize() / (float) 1024)));
				vo.setDocumentType(document.getFileMetaData().getFileType());
				vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
				vo.setUploader(document.getUserAccountName());
				String groupName = document.getGroupName();
				String subGroupName = document.getSubGroupName();
				if (groupName != null && subGroupName != null) {
					vo.setIndex(document.getGroupName() + " - " + document.getSubGroupName());
				} else if (groupName != null) {
					vo.setIndex(document.getGroupName());
				}
				vo.setOcrtext(document.getFileMetaData().getOcrText());
				vo.setCreatedByName(document.getCreatedByName());
				String tags = "";
				if (document.getFileMetaData().getTags() != null) {
					for (int i = 0; i < (document.getFileMetaData().getTags()).size(); i++) {
						if (i != (document.getFileMetaData().getTags()).size() - 1)
							tags += document.getFileMetaData().getTags().get(i) + " , ";
						else
							tags += document.getFileMetaData().getTags().get(i);
					}
				}
				vo.setTags(tags);
				vo.setTotalPages(iFileExplorerDao.getPageCount(fileId));
				properties.add(vo);
			}
		}
		if (!groupIds.isEmpty()) {
			for(String groupId : groupIds) {
				List<MainFIleData> documents = iFileExplorerDao.getDocumentsByGroupId(groupId);			
				for (MainFIleData document : documents) {
					FilePropertiesVo vo = new FilePropertiesVo();
					vo.setDocumentId(document.get_id().toString());
					if(enviProps.getUniqueReference() != null && !enviProps.getUniqueReference().equals("Afnic")) {
						vo.setDocumentName(document.getFileMetaData().getOrgFileName());
					} else {
						vo.setDocumentName(document.getFileMetaData().getFileName());
					}
					vo.setDocumentSize(Float.parseFloat(
							new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(document.getFileMetaData().getFileSize() / (float) 1024)));
					vo.setDocumentType(document.getFileMetaData().getFileType());
					vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
					vo.setUploader(document.getUserAccountName());
					String groupName = document.getGroupName();
					String subGroupName = document.getSubGroupName();
					if (groupName != null && subGroupName != null) {
						vo.setIndex(document.getGroupName() + " - " + document.getSubGroupName());
					} else if (groupName != null) {
						vo.setIndex(document.getGroupName());
					}					
				
					vo.setOcrtext(document.getFileMetaData().getOcrText());
					vo.setCreatedByName(document.getCreatedByName());
					String tags = "";
					if (document.getFileMetaData().getTags() != null) {
						for (int i = 0; i < (document.getFileMetaData().getTags()).size(); i++) {
							if (i != (document.getFileMetaData().getTags()).size() - 1)
								tags += document.getFileMetaData().getTags().get(i) + " , ";
							else
								tags += document.getFileMetaData().getTags().get(i);
						}
					}
					vo.setTags(tags);
					vo.setTotalPages(iFileExplorerDao.getPageCount(document.get_id().toString()));
					properties.add(vo);
				}
			}
		}
		if (!subGroupIds.isEmpty()) {
			for(String subGroupId : subGroupIds) {
				List<MainFIleData> documents = iFileExplorerDao.getDocumentBySubGroupId(subGroupId);
				for (MainFIleData document : documents) {
					FilePropertiesVo vo = new FilePropertiesVo();
					vo.setDocumentId(document.get_id().toString());
					if(enviProps.getUniqueReference() != null && !enviProps.getUniqueReference().equals("Afnic")) {
						vo.setDocumentName(document.getFileMetaData().getOrgFileName());
					} else {
						vo.setDocumentName(document.getFileMetaData().getFileName());
					}				
					vo.setDocumentSize(Float.parseFloat(
							new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(document.getFileMetaData().getFileSize() / (float) 1024)));
					vo.setDocumentType(document.getFileMetaData().getFileType());
					vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
					vo.setUploader(document.getUserAccountName());
					String groupName = document.getGroupName();
					String subGroupName = document.getSubGroupName();
					if (groupName != null && subGroupName != null) {
						vo.setIndex(document.getGroupName() + " - " + document.getSubGroupName());
					} else if (groupName != null) {
						vo.setIndex(document.getGroupName());
					}				
					
					vo.setOcrtext(document.getFileMetaData().getOcrText());
					vo.setCreatedByName(document.getCreatedByName());
					String tags = "";
					if (document.getFileMetaData().getTags() != null) {
						for (int i = 0; i < (document.getFileMetaData().getTags()).size(); i++) {
							if (i != (document.getFileMetaData().getTags()).size() - 1)
								tags += document.getFileMetaData().getTags().get(i) + " , ";
							else
								tags += document.getFileMetaData().getTags().get(i);
						}
					}
					vo.setTags(tags);
					vo.setTotalPages(iFileExplorerDao.getPageCount(document.get_id().toString()));
					properties.add(vo);
				}
			}
		}
		return properties;
	}

	/**
	 * 
	 * this method return the mapped application names based on the login account
	 * 
	 */
	@Override
	public List<Applications> getMappedApplications() {
		// Every non-empty result begins with a synthetic entry with id "ALL" and name "All".
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		Applications appAll = new Applications();
		appAll.setApplicationId("ALL");
		appAll.setApplicationName("All");
		List<Applications> applications = new ArrayList<>();
		applications.add(appAll);

		// Admins get one entry per user returned by getUsers, built from the user's id and
		// username.
		if (loggedInUser.isAdminUser) {
			List<Users> users = iFileExplorerDao.getUsers();
			for (Users user : users) {
				Applications app = new Applications();
				app.setApplicationId(user.get_id().toString());
				app.setApplicationName(user.getUsername());
				applications.add(app);
			}

			return applications;
		} else {

			UserPermissions userPermissions = iUserMangerDao
					.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			// Non-admins get role applications first, then direct mappings. Each entry is added
			// only if its exact id is not already present, the "ALL" entry included.
			if (userPermissions != null && userPermissions.getMappedUserRole() != null) {
				for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
					RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
					if (roleVa.getMappedApplications() != null) {
						for (Applications application : roleVa.getMappedApplications()) {
							if (!applications.stream()
									.anyMatch(a -> a.getApplicationId().equals(application.getApplicationId()))) {
								applications.add(application);
							}
						}
					}
				}
			}

			if (userPermissions != null && userPermissions.getMappedApplications() != null) {

				for (Applications application : userPermissions.getMappedApplications()) {
					if (!applications.stream()
							.anyMatch(a -> a.getApplicationId().equals(application.getApplicationId()))) {
						applications.add(application);
					}
				}
				return applications;
			}
			// A user with permissions but no direct mappings still gets "All" plus any role
			// applications.
			if (userPermissions != null) {
				return applications;
			}

		}

		// Reached only by a non-admin without a permissions record, who gets an empty list with no
		// "All" entry.
		return new ArrayList<>();
	}

	/**
	 * Builds the per-application filter: an IN on userAccountId with the single given id.
	 */
	private FilterVO getApplicationFilterVo(String applicationId) {
		FilterVO applicationFilter = new FilterVO();
		applicationFilter.setFilterType("IN");
		applicationFilter.setFieldName("userAccountId");
		List<String> applicationIds = new ArrayList<>();
		applicationIds.add(applicationId);
		applicationFilter.setValues(applicationIds);
		return applicationFilter;
	}
	
	/**
	 * Builds an IN filter on the given field name, such as groupId or subGroupId_2, over the given
	 * ids.
	 */
	private FilterVO getFolderFilter(List<String> folderIds,String type) {
		FilterVO folderFilter = new FilterVO();
		folderFilter.setFilterType("IN");
		folderFilter.setFieldName(type);
		folderFilter.setValues(folderIds);
		return folderFilter;
	}

	/**
	 * Turns the DAO buckets of one application into tree nodes. A bucket whose first document has
	 * no group name becomes flat FILE nodes; any other bucket becomes a GROUP node whose documents
	 * are grouped by subGroupId, and then again by subGroupId_1 to subGroupId_5, one nested level
	 * per field. Each folder's lock flag is cleared by any unlocked file placed directly in it,
	 * and any unlocked file at any depth also clears its group's flag.
	 */
	private List<ExplorerInnerData> getExplorerDataForParticularApplication(List<FIleExplorerDetailsVo> datas,FilterVO tagsVo) {
		List<ExplorerInnerData> applicationInnerDatas = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());	
		for (FIleExplorerDetailsVo groupedDatasByGroupName : datas) {
			// The first document of each bucket decides how the whole bucket is shown, so every
			// bucket must hold at least one document.
			MainFIleData groupObj = groupedDatasByGroupName.getData().get(0);
			if (groupObj.getGroupName() == null) {
				for (MainFIleData induvidual : groupedDatasByGroupName.getData()) {
					ExplorerInnerData innerData = new ExplorerInnerData();
					// Files outside any group get the id "accountId:documentId", and their name is
					// always the stored file name.
					innerData.setId(induvidual.getUserAccountId() + ":" + induvidual.get_id().toString());
					innerData.setName(induvidual.getFileMetaData().getFileName());
					innerData.setOrgFileName(induvidual.getFileMetaData().getOrgFileName() != null
							? induvidual.getFileMetaData().getOrgFileName() : induvidual.getFileMetaData().getFileName());
					innerData.setOcrstatus(induvidual.getIsOcrCompleted());
					innerData.setLocked(induvidual.getIsLocked());
					innerData.setLockedBy(induvidual.getLockedBy());
					innerData.setType("FILE");
					innerData.setVersionId(induvidual.getQrId() != null ? induvidual.getQrId() : "");
					innerData.setFileType(getFileExtention(induvidual.getFileMetaData().getFileName()));
					innerData.setOcrText(induvidual.getFileMetaData().getOcrText());
					innerData.setTags(tagsMatchedDocuments(tagsVo, induvidual.getFileMetaData().getTags()));
					innerData.setThumbnail(
							ThumbnailEnum.getThumbnailPathByFileTypeForExplorer(innerData.getFileType()));
					innerData.setCompressed(induvidual.getIsCompressed());
					applicationInnerDatas.add(innerData);
				}
				continue;
			}
			ExplorerInnerData groupLevel = new ExplorerInnerData();
			groupLevel.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId());
			groupLevel.setName(groupObj.getGroupName());
			groupLevel.setFoldStructure(groupObj.getGroupName());
			boolean grouplevellock = true;
			groupLevel.setType("GROUP");
			List<ExplorerInnerData> groupNameDatas = new ArrayList<>();
			// Documents without a subgroup are grouped under the key "null". groupingBy gives no
			// order guarantee for its keys, so the order of sibling folders follows the map's
			// iteration order.
			Map<String, List<MainFIleData>> subFolderGrouped = groupedDatasByGroupName.getData().stream().collect(
					Collectors.groupingBy(w -> (w.getSubGroupId() != null) ? w.getSubGroupId() : "null"));
			for (String subFolderData : subFolderGrouped.keySet()) {
				// A real subgroup becomes a SUB_GROUP node; the "null" bucket instead adds its
				// files directly under the group.
				if (subFolderGrouped.get(subFolderData).get(0).getSubGroupId() != null) {
					List<ExplorerInnerData> subGroupNameDatas = new ArrayList<>();
					ExplorerInnerData suGroupLevel = new ExplorerInnerData();
					// Folder ids are colon-joined paths, so a subgroup reads
					// "accountId:groupId:subGroupId".
					suGroupLevel.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
							+ subFolderGrouped.get(subFolderData).get(0).getSubGroupId());
					suGroupLevel.setName(subFolderGrouped.get(subFolderData).get(0).getSubGroupName());
					suGroupLevel.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName());
					suGroupLevel.setType("SUB_GROUP");
					suGroupLevel.setgName(groupObj.getGroupName());
					boolean subgroupLock = true;
					boolean subgroupLock1 = true;
					boolean subgroupLock2 = true;
					boolean subgroupLock3 = true;
					boolean subgroupLock4 = true;
					boolean subgroupLock5 = true;
					Map<String, List<MainFIleData>> subFolderGrouped_1 = subFolderGrouped.get(subFolderData).stream()
							.collect(Collectors.groupingBy(
									w -> (w.getSubGroupId_1() != null) ? w.getSubGroupId_1() : "null"));
					for (String subFolderData_1 : subFolderGrouped_1.keySet()) {
						if (!subFolderData_1.equals("null")) {
							List<ExplorerInnerData> subGroupNameDatas1 = new ArrayList<>();
							ExplorerInnerData suGroupLevel_1 = new ExplorerInnerData();
							// Each deeper level appends its own key, so a level-1 folder reads
							// "accountId:groupId:subGroupId:sub1" and level 5 carries all six
							// folder ids.
							suGroupLevel_1.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
									+ subFolderGrouped_1.get(subFolderData_1).get(0).getSubGroupId()
									+ ":" + subFolderData_1);
							suGroupLevel_1.setName(subFolderGrouped_1.get(subFolderData_1).get(0).getSubGroupName_1());
							// foldStructure is the slash-joined path of folder names from the
							// group down to this node, for example "Group/Sub/Sub1".
							suGroupLevel_1.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName() + "/" + suGroupLevel_1.getName());
							suGroupLevel_1.setType("SUB_GROUP_1");
							suGroupLevel_1.setgName(groupObj.getGroupName());
							subgroupLock1 = true;
							Map<String, List<MainFIleData>> subFolderGrouped_2 = subFolderGrouped_1.get(subFolderData_1).stream()
								.collect(Collectors.groupingBy(
									w -> (w.getSubGroupId_2() != null) ? w.getSubGroupId_2() : "null"));
							for (String subFolderData_2 : subFolderGrouped_2.keySet()) {
								if (!subFolderData_2.equals("null")) {
									List<ExplorerInnerData> Subgroup_2_Datas = new ArrayList<>();
									ExplorerInnerData suGroupLevel_2 = new ExplorerInnerData();
									suGroupLevel_2.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
											+ subFolderGrouped_2.get(subFolderData_2).get(0).getSubGroupId()
											+ ":" + subFolderData_1 + ":" + subFolderData_2);
									suGroupLevel_2.setName(subFolderGrouped_2.get(subFolderData_2).get(0).getSubGroupName_2());
									suGroupLevel_2.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName() + "/" + suGroupLevel_1.getName() + "/" + suGroupLevel_2.getName());
									suGroupLevel_2.setType("SUB_GROUP_2");
									suGroupLevel_2.setgName(groupObj.getGroupName());
									subgroupLock2 = true;
									Map<String, List<MainFIleData>> subFolderGrouped_3 = subFolderGrouped_2.get(subFolderData_2).stream()
										.collect(Collectors.groupingBy(
												w -> (w.getSubGroupId_3() != null) ? w.getSubGroupId_3() : "null"));
									for (String subFolderData_3 : subFolderGrouped_3.keySet()) {
										if (!subFolderData_3.equals("null")) {
											List<ExplorerInnerData> subGroupNameDatas3 = new ArrayList<>();
											ExplorerInnerData suGroupLevel_3 = new ExplorerInnerData();
											suGroupLevel_3.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
													+ subFolderGrouped_3.get(subFolderData_3).get(0).getSubGroupId()
													+ ":" + subFolderData_1 + ":" + subFolderData_2 + ":" + subFolderData_3);
											suGroupLevel_3.setName(subFolderGrouped_3.get(subFolderData_3).get(0).getSubGroupName_3());
											suGroupLevel_3.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName() + "/" + suGroupLevel_1.getName() + "/" + suGroupLevel_2.getName() +  "/" + suGroupLevel_3.getName());
											suGroupLevel_3.setType("SUB_GROUP_3");
											suGroupLevel_3.setgName(groupObj.getGroupName());
											subgroupLock3 = true;
											Map<String, List<MainFIleData>> subFolderGrouped_4 = subFolderGrouped_3.get(subFolderData_3).stream()
												.collect(Collectors.groupingBy(
														w -> (w.getSubGroupId_4() != null) ? w.getSubGroupId_4() : "null"));
											for (String subFolderData_4 : subFolderGrouped_4.keySet()) {
												if (!subFolderData_4.equals("null")) {
													List<ExplorerInnerData> Subgroup_4_Datas = new ArrayList<>();
													ExplorerInnerData suGroupLevel_4 = new ExplorerInnerData();
													suGroupLevel_4.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
															+ subFolderGrouped_4.get(subFolderData_4).get(0).getSubGroupId()
															+ ":" + subFolderData_1 + ":" + subFolderData_2 + ":"+ subFolderData_3 + ":" + subFolderData_4);
													suGroupLevel_4.setName(subFolderGrouped_4.get(subFolderData_4).get(0).getSubGroupName_4());
													suGroupLevel_4.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName() + "/" + suGroupLevel_1.getName() + "/" + suGroupLevel_2.getName() + "/" + suGroupLevel_3.getName() + "/" + suGroupLevel_4.getName());
													suGroupLevel_4.setType("SUB_GROUP_4");
													suGroupLevel_4.setgName(groupObj.getGroupName());
													subgroupLock4 = true;
													Map<String, List<MainFIleData>> subFolderGrouped_5 = subFolderGrouped_4.get(subFolderData_4).stream()
														.collect(Collectors.groupingBy(
																w -> (w.getSubGroupId_5() != null) ? w.getSubGroupId_5() : "null"));
													for (String subFolderData_5 : subFolderGrouped_5.keySet()) {
														if (!subFolderData_5.equals("null")) {
															List<ExplorerInnerData> Subgroup_5_Datas = new ArrayList<>();
															ExplorerInnerData suGroupLevel_5 = new ExplorerInnerData();
															suGroupLevel_5.setId(groupObj.getUserAccountId() + ":" + groupObj.getGroupId() + ":"
																	+ subFolderGrouped_5.get(subFolderData_5).get(0).getSubGroupId()
																	+ ":" + subFolderData_1 + ":" + subFolderData_2 + ":"+ subFolderData_3 + ":" + subFolderData_4 + ":" + subFolderData_5);
															suGroupLevel_5.setName(subFolderGrouped_5.get(subFolderData_5).get(0).getSubGroupName_5());
															suGroupLevel_5.setFoldStructure(groupObj.getGroupName() + "/" + suGroupLevel.getName() + "/" + suGroupLevel_1.getName() + "/" + suGroupLevel_2.getName() + "/" + suGroupLevel_3.getName() + "/" + suGroupLevel_4.getName() + "/" + suGroupLevel_5.getName());
															suGroupLevel_5.setType("SUB_GROUP_5");
															suGroupLevel_5.setgName(groupObj.getGroupName());
															subgroupLock5 = true;
															// Level-5 folders hold only files. Any unlocked file
															// clears this folder's flag and, through the check
															// after the loop, the group's flag.
															for (MainFIleData induvidual : subFolderGrouped_5.get(subFolderData_5)) {														
																Subgroup_5_Datas.add(generateExplorerInnerData(induvidual, subgroupLock5, tagsVo));
																if (!induvidual.getIsLocked()) {
																	subgroupLock5 = false;
																}
															}
															if (!subgroupLock5) {
																grouplevellock = false;
															}
															suGroupLevel_5.setLocked(subgroupLock5);
															// A child list is reversed when its first entry has
															// a non-empty child list of its own, which flips the
															// order of folder and file entries at that level.
															if (Subgroup_5_Datas.size() > 0 && Subgroup_5_Datas.get(0) != null
																	&& Subgroup_5_Datas.get(0).getChilds() != null && Subgroup_5_Datas.get(0).getChilds().size() > 0) {
																Collections.reverse(Subgroup_5_Datas);
															}
															suGroupLevel_5.setChilds(Subgroup_5_Datas);
															Subgroup_4_Datas.add(suGroupLevel_5);
															continue;
														}
														// Documents with no subGroupId_5 sit directly in the
														// level-4 folder and decide its lock flag.
														for (MainFIleData induvidual : subFolderGrouped_5.get(subFolderData_5)) {														
															Subgroup_4_Datas.add(generateExplorerInnerData(induvidual, subgroupLock4, tagsVo));
															if (!induvidual.getIsLocked()) {
																subgroupLock4 = false;
															}
														}
													}
													if (subgroupLock5 && subgroupLock4) {
														subgroupLock4 = true;
													}
													if (!subgroupLock4) {
														grouplevellock = false;
													}
													suGroupLevel_4.setLocked(subgroupLock4);
													// For folder nodes, lockedBy is set to the user
													// viewing the tree, not to whoever locked the files.
													suGroupLevel_4.setLockedBy(loggedInUser.getUsername());
													if (Subgroup_4_Datas.size() > 0 && Subgroup_4_Datas.get(0) != null
															&& Subgroup_4_Datas.get(0).getChilds() != null && Subgroup_4_Datas.get(0).getChilds().size() > 0) {
														Collections.reverse(Subgroup_4_Datas);
													}
													suGroupLevel_4.setChilds(Subgroup_4_Datas);
													subGroupNameDatas3.add(suGroupLevel_4);
													continue;
												}
												// Documents with no subGroupId_4 sit directly in the
												// level-3 folder and decide its lock flag.
												for (MainFIleData induvidual : subFolderGrouped_4.get(subFolderData_4)) {							
													subGroupNameDatas3.add(generateExplorerInnerData(induvidual, subgroupLock3, tagsVo));
													if (!induvidual.getIsLocked()) {
														subgroupLock3 = false;
													}
												}
											}
											if ((subgroupLock4 || subgroupLock5) && subgroupLock3) {
												subgroupLock3 = true;
											}
											if (!subgroupLock3) {
												grouplevellock = false;
											}
											suGroupLevel_3.setLocked(subgroupLock3);
											if (subGroupNameDatas3.size() > 0 && subGroupNameDatas3.get(0) != null
													&& subGroupNameDatas3.get(0).getChilds() != null
													&& subGroupNameDatas3.get(0).getChilds().size() > 0) {
												Collections.reverse(subGroupNameDatas3);
											}
											suGroupLevel_3.setLockedBy(loggedInUser.getUsername());
											suGroupLevel_3.setChilds(subGroupNameDatas3);
											Subgroup_2_Datas.add(suGroupLevel_3);
											continue;
										}
										// Documents with no subGroupId_3 sit directly in the
										// level-2 folder and decide its lock flag.
										for (MainFIleData induvidual : subFolderGrouped_3.get(subFolderData_3)) {							
											Subgroup_2_Datas.add(generateExplorerInnerData(induvidual, subgroupLock2, tagsVo));
											if (!induvidual.getIsLocked()) {
												subgroupLock2 = false;
											}
										}
									}
									if ((subgroupLock3 || subgroupLock4 || subgroupLock5) && subgroupLock2) {
										subgroupLock2 = true;
									}
									if (!subgroupLock2) {
										grouplevellock = false;
									}
									if (Subgroup_2_Datas.size() > 0 && Subgroup_2_Datas.get(0) != null
											&& Subgroup_2_Datas.get(0).getChilds() != null && Subgroup_2_Datas.get(0).getChilds().size() > 0) {
										Collections.reverse(Subgroup_2_Datas);
									}
									suGroupLevel_2.setLocked(subgroupLock2);
									suGroupLevel_2.setLockedBy(loggedInUser.getUsername());
									suGroupLevel_2.setChilds(Subgroup_2_Datas);
									subGroupNameDatas1.add(suGroupLevel_2);
									continue;
								}
								// Documents with no subGroupId_2 sit directly in the level-1
								// folder and decide its lock flag.
								for (MainFIleData induvidual : subFolderGrouped_2.get(subFolderData_2)) {							
									subGroupNameDatas1.add(generateExplorerInnerData(induvidual, subgroupLock1, tagsVo));
									if (!induvidual.getIsLocked()) {
										subgroupLock1 = false;
									}
								}
							}
							if ((subgroupLock2 || subgroupLock3 || subgroupLock4 || subgroupLock5) && subgroupLock1) {
								subgroupLock1 = true;
							}
							if (!subgroupLock1) {
								grouplevellock = false;
							}
							suGroupLevel_1.setLocked(subgroupLock1);
							if (subGroupNameDatas1.size() > 0 && subGroupNameDatas1.get(0) != null
									&& subGroupNameDatas1.get(0).getChilds() != null && subGroupNameDatas1.get(0).getChilds().size() > 0) {
								Collections.reverse(subGroupNameDatas1);
							}
							suGroupLevel_1.setLockedBy(loggedInUser.getUsername());
							suGroupLevel_1.setChilds(subGroupNameDatas1);
							subGroupNameDatas.add(suGroupLevel_1);
							continue;
						}
						// Documents with no subGroupId_1 sit directly in the subgroup and decide
						// its lock flag.
						for (MainFIleData induvidual : subFolderGrouped_1.get(subFolderData_1)) {							
							subGroupNameDatas.add(generateExplorerInnerData(induvidual, subgroupLock, tagsVo));
							if (!induvidual.getIsLocked()) {
								subgroupLock = false;
							}
						}
					}

					if ((subgroupLock1 || subgroupLock2 || subgroupLock3 || subgroupLock4 || subgroupLock5) && subgroupLock) {
						subgroupLock = true;
					}
					suGroupLevel.setLocked(subgroupLock);
					suGroupLevel.setLockedBy(loggedInUser.getUsername());
					if (!subgroupLock) {
						grouplevellock = false;
					}
					if (subGroupNameDatas.size() > 0 && subGroupNameDatas.get(0) != null
							&& subGroupNameDatas.get(0).getChilds() != null && subGroupNameDatas.get(0).getChilds().size() > 0) {
						Collections.reverse(subGroupNameDatas);
					}
					suGroupLevel.setChilds(subGroupNameDatas);
					groupNameDatas.add(suGroupLevel);
					continue;
				}
				// Files directly in the group clear grouplevellock when unlocked, and that flag is
				// also cleared by unlocked files at any depth below. A group with no unlocked file
				// anywhere, including one with no direct files, stays locked.
				for (MainFIleData induvidual : subFolderGrouped.get(subFolderData)) {							
					groupNameDatas.add(generateExplorerInnerData(induvidual, grouplevellock, tagsVo));
					if (!induvidual.getIsLocked()) {
						grouplevellock = false;
					}
				}
			}
			groupLevel.setLocked(grouplevellock);

			if (!groupNameDatas.isEmpty() && groupNameDatas.get(0) != null && groupNameDatas.get(0).getChilds() != null && groupNameDatas.get(0).getChilds().size() > 0) {
				Collections.reverse(groupNameDatas);
			}
			groupLevel.setLockedBy(loggedInUser.getUsername());
			groupLevel.setChilds(groupNameDatas);
			applicationInnerDatas.add(groupLevel);
		}
		return applicationInnerDatas;
	}

	/**
	 * Returns the string "true" or "false", not a boolean. Each comma-separated search term,
	 * untrimmed, is looked for as a substring of the list's toString; for example a filter
	 * "inv,tax" against tags [invoice] gives "true" because "[invoice]" contains "inv".
	 */
	private String tagsMatchedDocuments(FilterVO tagsVo, List<String> tags) {
		String tagsMatched = "false";
		if (tagsVo == null || tags == null) {
			return tagsMatched;
		}
		String tag = tags.toString();
		String searchTags[] = tagsVo.getValueAsString().split(",");
		for (String searchTag : searchTags) {
			if (tag.contains(searchTag)) {
				tagsMatched = "true";
				return tagsMatched;
			}
		}
		return tagsMatched;
	}

	/**
	 * Returns the text after the last dot, or the whole name when there is no dot: "report.v2.pdf"
	 * gives "pdf" and "README" gives "README".
	 */
	private String getFileExtention(String fileName) {
		String fileExtention = "";
		String filename[] = fileName.split("\\.");
		fileExtention = filename[filename.length - 1];
		return fileExtention;
	}

	/**
	 * A new SimpleDateFormat is created per call because that class keeps mutable state; the
	 * default time zone applies.
	 */
	private String dateIntoString(Date parsingDate) {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(parsingDate);
	}

	/**
	 * Setters that let the DAO, the viewer service and the user DAO be replaced directly,
	 * bypassing field injection.
	 */
	public void setFileExplorerDao(IFileExplorerDao fileExplorerDao) {
		this.iFileExplorerDao = fileExplorerDao;
	}

	public void setDocumentViewerService(IDocumentViewerService documentViewerService) {
		this.iDocumentViewerService = documentViewerService;
	}

	public void setIUserMangerDao(IUserMangerDao iUserMangerDao) {
		this.iUserMangerDao = iUserMangerDao;
	}

	/**
	 * Returns the same DAO page count that the properties methods report as the total pages.
	 */
	@Override
	public Integer getOcrPageCompletedCount(String documentId) {
		Integer getCompltedPage = iFileExplorerDao.getPageCount(documentId);
		return getCompltedPage;
	}

	
	/**
	 * Stores a new, not-deleted product record whose id is the decimal text of productRefId; a
	 * null productRefId fails on toString.
	 */
	@Override
	public void createProducts(Integer productRefId, String ProductName) {
		ProductDetails product = new ProductDetails();
		product.setProductId(productRefId.toString());
		product.setProductFolder(ProductName);
		product.setDeleted(false);
		mongoOperations.save(product);

	}

	

	/**
	 * Returns every file group whose groupName equals the argument exactly.
	 */
	@Override
	public List<FileGroup> getSubFolderListByAppName(String groupName) {
		Query query = new Query(Criteria.where("groupName").is(groupName));
		return mongoOperations.find(query, FileGroup.class);
	}
	
	/**
	 * Builds a map from page number to OCR text. ne(true) also matches pages with no isDeleted
	 * field. Collectors.toMap throws when two pages share a number or a text is null, and an empty
	 * result is an immutable empty map.
	 */
	@Override
	public Map<Integer, String> getOCRtextByDocId(String docId)
	{
		Query query 						   = new Query(Criteria.where("documentId").is(docId).and("isDeleted").ne(true));
		List<MainFileOcrPages> list = mongoOperations.find(query, MainFileOcrPages.class);
		if(null != list && !list.isEmpty())
		{
			return list.stream().collect(Collectors.toMap(MainFileOcrPages :: getPageNo,
				     MainFileOcrPages :: getOcrText));
		}
		else
		{
			return Collections.emptyMap();
		}
	}
	

	
	/**
	 * Builds one FILE node. The id joins the account, the group, each non-null subgroup level and
	 * the hex document id, for example "acc:g:s:s1:<hex id>". The special unique reference shows
	 * the stored name; otherwise the original name, falling back to the stored one. Unlike the
	 * flat path, this node also carries the upload date.
	 */
	private ExplorerInnerData generateExplorerInnerData(MainFIleData induvidual, boolean subgroupLock,FilterVO tagsVo) {
		StringBuilder str = new StringBuilder();
		str.append(induvidual.getUserAccountId()); str.append(":"+induvidual.getGroupId());
		if(induvidual.getSubGroupId() != null) {str.append(":"+induvidual.getSubGroupId());}
		if(induvidual.getSubGroupId_1() != null) {str.append(":"+induvidual.getSubGroupId_1());}
		if(induvidual.getSubGroupId_2() != null) {str.append(":"+induvidual.getSubGroupId_2());}
		if(induvidual.getSubGroupId_3() != null) {str.append(":"+induvidual.getSubGroupId_3());}
		if(induvidual.getSubGroupId_4() != null) {str.append(":"+induvidual.getSubGroupId_4());}
		if(induvidual.getSubGroupId_5() != null) {str.append(":"+induvidual.getSubGroupId_5());}
		str.append(":"+induvidual.get_id().toHexString());
		ExplorerInnerData innerData = new ExplorerInnerData();
		innerData.setId(str.toString());
		if(enviProps.getUniqueReference().equals("Afnic")) {
			innerData.setName(induvidual.getFileMetaData().getFileName());
		} else {
			innerData.setName(induvidual.getFileMetaData().getOrgFileName() != null
					? induvidual.getFileMetaData().getOrgFileName() : induvidual.getFileMetaData().getFileName());
		}				
		innerData.setOrgFileName(induvidual.getFileMetaData().getOrgFileName() != null
				? induvidual.getFileMetaData().getOrgFileName() : induvidual.getFileMetaData().getFileName());
		innerData.setOcrstatus(induvidual.getIsOcrCompleted());
		if (!induvidual.getIsLocked()) {							
			subgroupLock = false;
		} 
		innerData.setLocked(induvidual.getIsLocked());
		innerData.setLockedBy(induvidual.getLockedBy());
		innerData.setType("FILE");
		innerData.setVersionId(induvidual.getQrId() != null ? induvidual.getQrId() : "");
		innerData.setFileType(getFileExtention(induvidual.getFileMetaData().getFileName()));
		innerData.setOcrText(induvidual.getFileMetaData().getOcrText());
		innerData.setThumbnail(
				ThumbnailEnum.getThumbnailPathByFileTypeForExplorer(innerData.getFileType()));
		innerData.setTags(tagsMatchedDocuments(tagsVo, induvidual.getFileMetaData().getTags()));		
		innerData.setCompressed(induvidual.getIsCompressed());
		innerData.setUploadedDate(induvidual.getFileMetaData().getUploadedDate());
		return innerData;	
		}
	
	/**
	 * Collects the checked folders at one depth under the key "subGroupId_<index>", merging ids
	 * already stored there by sibling calls. It descends through unchecked folders too, but never
	 * past depth 2. For example, checked A with checked child B stores [B] under subGroupId_2
	 * first, then [A] under subGroupId_1.
	 */
	private void updateChildSubfolders(List<Folder> folders, Map<String, List<String>> subFoldersChildMap, int index) {
		List<String> folderIds = new ArrayList<>();
		for (Folder fol : folders) {
			if (fol.getChecked()) {
				folderIds.add(fol.getFolderid());
			}
			if (fol.getSubfolders() != null && !fol.getSubfolders().isEmpty() && index < 2) {
				updateChildSubfolders(fol.getSubfolders(), subFoldersChildMap, index + 1);
			}
		}
		if (subFoldersChildMap.get("subGroupId_" + index) != null) {
			List<String> existList = subFoldersChildMap.get("subGroupId_" + index);
			folderIds.addAll(existList);
		}
		subFoldersChildMap.put("subGroupId_" + index, folderIds);
	}

	/**
	 * Returns the original file name cut at its first dot, so "a.b.pdf" gives "a" and a name
	 * without a dot is returned whole.
	 */
	@Override
	public String getDocumentNameById(String docId) {
		MainFIleData data = iDocumentViewerDao.getMainFileDataById(docId);
		return data.getFileMetaData().getOrgFileName().split("\\.")[0];
	}	
	
	/**
	 * Writes each page as "Page n:" followed by a newline and the page text, with a blank line
	 * before every page except page 1, encoded with the platform default charset. For example, {1:
	 * "abc", 2: "de"} gives "Page 1:\nabc\n\nPage 2:\nde". The pages follow the map's iteration
	 * order, and a write failure is logged and returns an empty array.
	 */
	private byte[] writeMapToFile(Map<Integer,String> map) {
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();){
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				final int pageNo    = entry.getKey();
				 final String content = entry.getValue();
				 if(pageNo != 1)
					 outputStream.write("\n\n".getBytes());
				 outputStream.write(("Page " + pageNo + ":\n").getBytes());
				    outputStream.write(content.getBytes());

			}
			return outputStream.toByteArray();
		} catch (IOException e) {
			log.error("An error occured whild writing a Map to File :{}",e.getMessage());
			return new byte[0];
		}
	}
	/**
	 * Builds a text export of the OCR pages of the session document named in innerData.
	 */
	@Override
	public byte[] getByteFromSessionId(SessionInnerData innerData , Integer position) throws DVException {
		Map<Integer,String> content = getOCRtextByDocId(innerData.getDocumentId());
			return this.writeMapToFile(content);
	}
	
	/**
	 * Overwrites the status of a known bulk upload and logs the old and new values; an unknown id
	 * does nothing.
	 */
	@Override
	public void uploadBulkUploadStatus(String id,String status) {
		BulkUploadDetails bulkUploadDetails=bulUploadDao.getBulkUploadDetailsById(id);
		if(!ObjectUtils.isEmpty(bulkUploadDetails)) {
		log.info("bulkUploadDetails initial status {} for the bulkId :{}", bulkUploadDetails.getStatus(), bulkUploadDetails.get_id());
		bulkUploadDetails.setStatus(status);
		BulkUploadDetails updatedBulkDetails=bulUploadDao.saveBulkUploadDetails(bulkUploadDetails);
		log.info("bulkUploadDetails status updated as {} for the bulkId :{}", status, updatedBulkDetails.get_id());
		}
	}
	
	/**
	 * Depth-first walk that appends every checked folder id at any depth to one shared list, still
	 * descending into unchecked folders.
	 */
	private void gatherFolderIds (List<Folder> folders, List<String> folderIds) {
		for (Folder folder : folders) {
            if (folder.getChecked()) {
                folderIds.add(folder.getFolderid());
            }
            if (folder.getSubfolders() != null && !folder.getSubfolders().isEmpty()) {
            	gatherFolderIds(folder.getSubfolders(), folderIds);
            }
        }
	}

	/**
	 * Returns null when no files are given. When a converted file name is set (not null, not
	 * "null", not empty), that server file replaces the uploads and the request is marked changed,
	 * which skips both conversion branches.
	 */
	@Override
	public DocumentUploadResponse docUploadMain(DocumentUploadRequestVo vo) throws IOException, DocumentException, DVException {
		if(vo.getFiles() != null && !vo.getFiles().isEmpty()) {
			List<MultipartFile> files = new ArrayList<>();
			if(vo.getConvertedFileName() != null && !vo.getConvertedFileName().equals("null") && !vo.getConvertedFileName().isEmpty()) {
				File file = new File(vo.getConvertedFileName());
				MultipartFile mFile = fileRetrivingHelperUtils.convert(file);
				files.add(mFile);
				vo.setFiles(files);
				vo.setChanged(true);
			}
			log.info("step 1 - [stored file] crossed");
			// Several unconverted uploads are merged into one file named by the request's
			// fileName; for example, three uploads become a single file.
			if(vo.getFiles().size() > 1 && Boolean.FALSE.equals(vo.isChanged())) {
				files = iAppendDocumentService.appendAllFilesOne(vo.getFiles(),vo.getFileName());
				vo.setFiles(files);
			} else if(Boolean.FALSE.equals(vo.isChanged())) {
				// A single upload is converted to PDF when conversion is enabled or any name ends
				// in ".doc" or ".docx"; the suffix check is case-sensitive.
				boolean pdfConversionEnabled = Boolean.TRUE.equals(enviProps.getPdfConvertion());
				boolean hasDocOrDocx = vo.getFiles().stream().anyMatch(file -> file.getOriginalFilename() != null && (file.getOriginalFilename().endsWith(".doc") || file.getOriginalFilename().endsWith(".docx")));
				if (pdfConversionEnabled || hasDocOrDocx) {
				    files = iAppendDocumentService.convertToPdf(vo.getFiles());
				    vo.setFiles(files);
				}
			}
			
			log.info("step 2 - [convert file] crossed");
			
			if(vo.getFiles() != null && !vo.getFiles().isEmpty()) {
			 // Only the first file's extension is checked. "scan.PNG" clears fileConverted, while
			 // a "pdf" extension in any case leaves the flag as the caller sent it.
			 String originalFilename = vo.getFiles().get(0).getOriginalFilename();
			 if (originalFilename != null) {
					String name[] = originalFilename.split("\\.");
					if (!name[name.length - 1].equalsIgnoreCase("pdf")) {
						vo.setFileConverted(false);
					}
				}
			}
			
			return uploadDoc(vo);
		}
		return null;
	}
	
	/**
	 * When applicationId resolves to a user, that user's id and name are stored on the request
	 * before it goes to the viewer service; otherwise they keep whatever values they already had.
	 */
	public DocumentUploadResponse uploadDoc(DocumentUploadRequestVo vo) throws DVException {
		 
		if (vo.getApplicationId() != null) {
			Users user = iUserMangerDao.getUserByUserId(vo.getApplicationId());
			if (user != null) {
				vo.setuId(user.get_id().toString());
				vo.setuName(user.getUsername());
			}
		}
		log.info("step 3 - [user retrieved] crossed");
		
		return iDocumentViewerService.uploadDoc(vo);
	}
	
	/**
	 * Parses a mail file in the .msg format into MsgFileData. A null parse result returns an empty
	 * object, and any other exception is logged and returns whatever fields were filled before it.
	 */
	public MsgFileData readMsgFile(String filePath)
	{
		MsgFileData fileData = new MsgFileData();
		try
		{
			MsgParser msgp = new MsgParser();

		    Message msg = msgp.parseMsg(filePath);
		    
		    if (msg == null) {
		        log.error("Parsed message is null for file: {}", filePath);
		        return fileData;
		    }

		    String html = null;

		    try {
		        // The RTF body is converted to HTML first. A conversion error is only logged, so
		        // the plain-text fallback takes over.
		        String rtfBody = msg.getBodyRTF();
		        if (rtfBody != null) {
		            html = RTF2HTMLConverterRFCCompliant.INSTANCE.rtf2html(rtfBody);
		        }
		    } catch (Exception e) {
		        log.error("RTF to HTML conversion failed, falling back to plain text.", e);
		    }

		    // Plain text is wrapped in a pre block so its line breaks survive as HTML; a missing
		    // text body gives an empty block.
		    if (html == null || html.trim().isEmpty()) {
		        String plainText = msg.getBodyText();
		        html = "<html><body><pre>" + (plainText != null ? plainText : "") + "</pre></body></html>";
		    }

		    // When the HTML has paragraph tags, self-closing breaks are dropped; CRLF pairs are
		    // then turned into <br> tags.
		    if (html.contains("<p>")) {
		        html = html.replace("<br/>", "");
		    }

		    if (html != null) {
		        html = html.replace("\r\n", "<br>");
		    }
		    
		    

		    // Missing header values become empty strings through safe, so callers never receive
		    // null for these fields.
		    fileData.setFrom(safe(msg.getFromEmail()));
		    fileData.setFromName(safe(msg.getFromName()));
		    fileData.setTo(safe(msg.getDisplayTo()));
		    fileData.setCc(safe(msg.getDisplayCc()));
		    fileData.setBcc(safe(msg.getDisplayBcc()));
		    fileData.setSubject(safe(msg.getSubject()));
		    fileData.setTime(msg.getDate() != null ? msg.getDate().toString() : "");

		    List<String> attachList = new ArrayList<>();
		    if (msg.getAttachments() != null && !msg.getAttachments().isEmpty()) {
		        for (Attachment tempAttachment : msg.getAttachments()) {
		            // Only file attachments contribute names; other attachment kinds are skipped.
		            if (tempAttachment instanceof FileAttachment) {
		                FileAttachment fileAttachment = (FileAttachment) tempAttachment;
		                attachList.add(fileAttachment.getFilename());
		            }
		        }
		    }

		    fileData.setAttachmentNames(attachList);
		    fileData.setHtmlBody(html);

		}
		catch(Exception e)
		{
			log.error("Msg file to object conversion failed for file: " + filePath, e);
		}
		return fileData;
	}
	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	private String safe(String value) {
	    return value != null ? value : "";
	}

	/**
	 * Parses an .eml file through JavaMail's shared default session. The sender is the first From
	 * address, recipients render through Arrays.toString (null becomes "null"), and any failure,
	 * such as a missing From header, is logged and returns a partly filled object.
	 */
	public MsgFileData readEMLFile(String path) {
        MsgFileData data = new MsgFileData();
        try (FileInputStream inputStream = new FileInputStream(path)) {
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props);
            MimeMessage message = new MimeMessage(session, inputStream);
            data.setSubject(message.getSubject());
            data.setFrom(message.getFrom()[0].toString());
            data.setTo(Arrays.toString(message.getRecipients(javax.mail.Message.RecipientType.TO)));
            if(message.getSentDate() != null) {
            	data.setTime(message.getSentDate().toString());
            }            
            Object content = message.getContent();
            List<String> attachment = new ArrayList<>();
            if (content instanceof Multipart) {
                processMultipart((Multipart) content, attachment, data);
            } else {
                // A non-multipart body is used as is, with CRLF pairs turned into <br> tags.
                String cont = content.toString().replace("\r\n", "<br>");
                data.setHtmlBody(cont);
            }
            // Attachment names are set only when at least one was found; otherwise the field keeps
            // its default.
            if(!attachment.isEmpty()) {
            	data.setAttachmentNames(attachment);
            }            
            
        } catch (Exception e) {
        	log.error("EML file to object conversion failed for file: " + path, e);
        }
        return data;
    }

    /**
     * Walks the parts recursively. Parts marked attachment or inline add their file names.
     * text/html sets the body, so the last HTML part wins. text/plain is only logged, so a mail
     * with only plain-text parts gets no body from here.
     */
    private static void processMultipart(Multipart multipart, List<String> attachment, MsgFileData data) throws Exception {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);

            String disposition = bodyPart.getDisposition();
            if (disposition != null && (disposition.equalsIgnoreCase("attachment") || disposition.equalsIgnoreCase("inline"))) {
                log.info("Attachment: {}", bodyPart.getFileName());
                attachment.add(bodyPart.getFileName());

            } else if (bodyPart.isMimeType("text/plain")) {
                log.info("Text: {}", bodyPart.getContent());

            } else if (bodyPart.isMimeType("text/html")) {
                log.info("Text: {}", bodyPart.getContent());
                data.setHtmlBody(bodyPart.getContent().toString());

            } else if (bodyPart.isMimeType("multipart/*")) {
                processMultipart((Multipart) bodyPart.getContent(), attachment, data);

            } else {
                log.info("Other content type: {}", bodyPart.getContentType());
            }
        }
    }

	/**
	 * Finds the newest signed version of a file. Candidates are signed files sharing any group or
	 * subgroup id with it and having the same base name; the one with the highest version number
	 * wins. An empty string means the document is missing or no candidate matched.
	 */
	@Override
	public String getLatestFileInfo(String fileId) {
		MainFIleData orgFileData = iFileExplorerDao.getDocumentByFileId(fileId);
		if (orgFileData == null) {
			return "";
		}
		// Absent levels become empty strings, so equals can be called on them without a null
		// check.
		String groupId = orgFileData.getGroupId() != null ? orgFileData.getGroupId() : "";
		String subGroupId = orgFileData.getSubGroupId() != null ? orgFileData.getSubGroupId() : "";
		String subGroupId1 = orgFileData.getSubGroupId_1() != null ? orgFileData.getSubGroupId_1() : "";
		String subGroupId2 = orgFileData.getSubGroupId_2() != null ? orgFileData.getSubGroupId_2() : "";
		String subGroupId3 = orgFileData.getSubGroupId_3() != null ? orgFileData.getSubGroupId_3() : "";
		String subGroupId4 = orgFileData.getSubGroupId_4() != null ? orgFileData.getSubGroupId_4() : "";
		String subGroupId5 = orgFileData.getSubGroupId_5() != null ? orgFileData.getSubGroupId_5() : "";

	    List<MainFIleData> allSignedFiles = iFileExplorerDao.getSignedFilesList();
	    List<MainFIleData> matchingFiles = allSignedFiles.stream()
	        .filter(file -> file != null && 
	        (groupId.equals(file.getGroupId()) || 
	        subGroupId.equals(file.getSubGroupId()) || 
	        subGroupId1.equals(file.getSubGroupId_1()) ||
	        subGroupId2.equals(file.getSubGroupId_2()) ||
	        subGroupId3.equals(file.getSubGroupId_3()) ||
	        subGroupId4.equals(file.getSubGroupId_4()) ||
	        subGroupId5.equals(file.getSubGroupId_5())))
	        .collect(Collectors.toList());
	    if (matchingFiles.isEmpty()) {
	        return "";
	    }
	    // The stored file name, not the original upload name, is the base for the version
	    // comparison.
	    String orgFileName = orgFileData.getFileMetaData().getFileName();

	    List<MainFIleData> filteredFiles = matchingFiles.stream()
	        .filter(file -> isVersionedFile(orgFileName, file.getFileMetaData().getFileName()))
	        .collect(Collectors.toList());

	    // When no candidate shares the base name, a placeholder object without an id is used,
	    // which leads to the empty-string result.
	    MainFIleData latestFile = filteredFiles.stream()
	        .max(Comparator.comparingInt(file -> getLatestVersion(file.getFileMetaData().getFileName())))
	        .orElse(new MainFIleData());

	    return latestFile.get_id() != null ? latestFile.get_id().toString() : "";
	}

	/**
	 * Reads the first "V" followed by digits anywhere in the name: "V3_Sign_report.pdf" gives 3,
	 * and a name with no such run gives 0.
	 */
	private int getLatestVersion(String fileName) {
	    Pattern pattern = Pattern.compile("V(\\d+)");
	    Matcher matcher = pattern.matcher(fileName);
	    if (matcher.find()) {
	        return Integer.parseInt(matcher.group(1));
	    }
	    return 0;
	}
	
	/**
	 * Two names count as versions of one file when they are equal after normalizeFileName.
	 */
	private boolean isVersionedFile(String originalFileName, String fileNameToCheck) {
	    String baseOriginalName = normalizeFileName(originalFileName);
	    String baseFileNameToCheck = normalizeFileName(fileNameToCheck);
	    return baseOriginalName.equals(baseFileNameToCheck);
	}

	/**
	 * Strips a leading "V<digits>_" and then a leading "Sign_", so "V3_Sign_report.pdf" becomes
	 * "report.pdf", while "Sign_V3_report.pdf" becomes "V3_report.pdf" because the order of the
	 * two steps matters.
	 */
	private String normalizeFileName(String fileName) {
	    fileName = fileName.replaceFirst("^V\\d+_", "");
	    fileName = fileName.replaceFirst("^Sign_", "");
	    return fileName.trim();
	}

	
}
