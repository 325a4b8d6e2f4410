/*
 * Builds the document-list screens: a paged and filtered list of stored files, the matching total
 * count, the version history of one document, and a side panel of tags and linked documents.
 * getDocuments and getDocumentsCount prepare their query the same way. They redirect the "File
 * Name" filter unless the deployment reference is "Afnic", and work out which application accounts
 * (and, for non-admins, which top-level folders) the logged-in user may see, turning these into
 * "IN" filters. When a search value is given, they also look up OCR pages containing it to narrow
 * the document ids. getDocuments then maps each stored record through prepareMainFileVo, which
 * recurses into nested versions. Both methods change the filter objects and document ids held by
 * the request they receive.
 */
package com.brivoTra.documentlist.service;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.documentlist.dao.DocumentListDaoImpl;
import com.brivoTra.fileExplorer.IFileExplorerDao;
import com.brivoTra.lowcode.utils.LowcodeUtils;
import com.brivoTra.models.Applications;
import com.brivoTra.models.DocumentListSideViewResponse;
import com.brivoTra.models.DocumentListViewRequestVo;
import com.brivoTra.models.FieldType;
import com.brivoTra.models.FilePropertiesVo;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.Folder;
import com.brivoTra.models.KeyValuePairVo;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MainFileOcrPages;
import com.brivoTra.models.PageDetails;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.model.RoleManagerVo;
import com.brivoTra.userManager.IUserMangerDao;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentListServiceImpl {

	@Autowired
	private DocumentListDaoImpl DocumentListDaoImpl;

	@Autowired
	private IUserMangerDao iUserMangerDao;
	@Autowired
	private IDocumentViewerDao IDocumentViewerDao;

	@Autowired
	private LowcodeUtils LowcodeUtils;

	@Autowired
	private IFileExplorerDao iFileExplorerDao;

	/**
	 * Its unique reference selects the "Afnic" behaviour: filename-based names and no redirect of
	 * the "File Name" filter.
	 */
	@Autowired
	private EnvironmentProperties enviProps;

	/**
	 * Returns one page of documents the current user may see, after skip and limit are applied in
	 * the DAO; the count for the same request comes from getDocumentsCount, which builds identical
	 * filters.
	 */
	public List<FilePropertiesVo> getDocuments(Integer skip, Integer limit,
			DocumentListViewRequestVo documentListViewRequestVo) {
		List<FilePropertiesVo> documents = new ArrayList<>();
		// This is the request's own list, so the forEach below changes the field name on the
		// caller's filter objects.
		List<FilterVO> filterVos = documentListViewRequestVo.getFilterVos();
		if (!enviProps.getUniqueReference().equals("Afnic")) {
			filterVos.stream().filter(a -> a.getName() != null && a.getName().equalsIgnoreCase("File Name"))
					.forEach(a -> a.setFieldName("fileMetaData.orgFileName"));

		}

		List<String> folderIds = new ArrayList<>();
		List<String> subfolderIds = new ArrayList<>();
		// Only the first userAccountName filter is used to pick an application. Every filter must
		// have a non-null field name here and at the removal step further down.
		FilterVO applicationFilter = filterVos.stream()
				.filter(a -> a.getFieldName().equals("userAccountName"))
				.findFirst().orElse(null);

		List<Users> users = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		// Admins see every application account and get no folder restriction, because folderIds
		// stays empty for them.
		if (loggedInUser.getIsAdminUser()) {
			users = iUserMangerDao.getApplicationUsers();
		} else { // Look for permissions, process, folderName
			UserPermissions userPermissions = iUserMangerDao
					.getUserPermissionsByUserId(loggedInUser.get_id().toString());

			// Merges applications granted through the user's roles into the user's own mapped
			// list, skipping ids already present. For example, own list [A] plus a role granting A
			// and B gives [A, B]. The list on the loaded permissions object is extended in place.
			if (userPermissions != null && userPermissions.getMappedApplications() != null)
			for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
				RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
				if (roleVa.getMappedApplications() != null) {
					for (Applications application : roleVa.getMappedApplications()) {
						if (!userPermissions.getMappedApplications().stream()
								.anyMatch(a -> a.getApplicationId().equals(application.getApplicationId())))
							userPermissions.getMappedApplications().add(application);
					}
				}
			}

			// Each mapped application id is looked up as a user id, so application accounts are
			// user records whose _id becomes the userAccountId filter value. Only top-level folder
			// ids feed the folder filter below.
			if (userPermissions != null && userPermissions.getMappedApplications() != null) {
				for (Applications mappedApplication : userPermissions.getMappedApplications()) {
					users.add(iUserMangerDao.getUserByUserId(mappedApplication.getApplicationId()));
					if (mappedApplication.getFolder() != null && !mappedApplication.getFolder().isEmpty()) {
						for (Folder folder : mappedApplication.getFolder()) {
							folderIds.add(folder.getFolderid());
							if (folder.getSubfolders() != null && !folder.getSubfolders().isEmpty()) {
								for (Folder subfolder : folder.getSubfolders()) {
									subfolderIds.add(subfolder.getFolderid());
								}
							}
						}
					}
				}
			}
		}

		// A value other than "All" keeps only the account whose username matches it, ignoring
		// case. For example, "hr" keeps the user named "HR". If no account matches, the id filter
		// ends up empty.
		if (applicationFilter != null && !applicationFilter.getValueAsString().equals("All")) {
			users = users.stream()
					.filter(a -> a.getUsername().equalsIgnoreCase(applicationFilter.getValueAsString()))
					.collect(Collectors.toList());
		}
		// The name-based filter is dropped here because it is replaced by the id-based filter
		// added below.
		filterVos = filterVos.stream().filter(a -> !a.getFieldName().equals("userAccountName"))
				.collect(Collectors.toList());

		List<String> applicationIds = new ArrayList<>();
		for (Users user : users) {
			applicationIds.add(user.get_id().toString());
		}

		// The search value is lowercased before the OCR lookup, and the matching pages are grouped
		// by document id. Those ids replace the request's document ids only when at least one page
		// matched; otherwise the request keeps whatever ids it already carried.
		Map<String, List<MainFileOcrPages>> ocrDocMap = null;
		if (!(documentListViewRequestVo.getSearchValue() == null
				|| "".equals(documentListViewRequestVo.getSearchValue()))) {
			String value = documentListViewRequestVo.getSearchValue().toLowerCase();
			List<MainFileOcrPages> ocrDocWithPages = DocumentListDaoImpl.getListOfDocWithPages(value);
			ocrDocMap = ocrDocWithPages.stream().collect(Collectors.groupingBy(MainFileOcrPages::getDocumentId));
			if (!(ocrDocMap.keySet() == null || ocrDocMap.keySet().isEmpty())) {
				List<String> docIds = SetToList(ocrDocMap.keySet());
				documentListViewRequestVo.setDocumentIds(docIds);
			}
		}

		// The application filter is added even when applicationIds is empty.
		filterVos.add(getApplicationFilterVo(applicationIds));
		// Only non-admin users with folders mapped to their applications get this groupId
		// restriction.
		if (folderIds != null && !folderIds.isEmpty()) {
			FilterVO folderfilter = getFolderFilter(folderIds, "groupId");
			filterVos.add(folderfilter);
		}
		List<MainFIleData> datas = DocumentListDaoImpl.getFileList(filterVos, skip, limit,
				documentListViewRequestVo.getDocumentIds(), documentListViewRequestVo.getSearchValue());
		prepareMainFileVo(documentListViewRequestVo, documents, datas, ocrDocMap);
		return documents;
	}

	/**
	 * A record whose OCR flag equals this text is reported as "Not Completed". Any other non-null
	 * value is reported as "Completed", and a null value leaves the status unset.
	 */
	public String ocrStatusNotCompleted = "Not Completed";

	/**
	 * Appends one view object per record to documents and returns that same list. When a record
	 * carries nested versions, it calls itself on them with the same OCR map, so every level is
	 * filled the same way.
	 */
	private List<FilePropertiesVo> prepareMainFileVo(DocumentListViewRequestVo documentListViewRequestVo,
			List<FilePropertiesVo> documents, List<MainFIleData> datas,
			Map<String, List<MainFileOcrPages>> ocrDocMap) {
		for (MainFIleData document : datas) {
			FilePropertiesVo vo = new FilePropertiesVo();

			vo.setDocumentId(document.get_id().toString());
			if (enviProps.getUniqueReference().equals("Afnic")) {
				vo.setDocumentName(document.getFileMetaData().getFileName());
			} else {
				vo.setDocumentName(document.getFileMetaData().getOrgFileName());
			}
			vo.setOrgFileName(document.getFileMetaData().getOrgFileName());
			// Converts bytes to kilobytes rounded to at most two decimals. Locale.ROOT keeps the
			// decimal point a '.' so parseFloat can read it back. For example, 1536 bytes gives
			// 1.5 and 1000 bytes gives 0.98.
			vo.setDocumentSize(Float.parseFloat(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
					.format(((float) document.getFileMetaData().getFileSize() / 1024))));
			vo.setDocumentType(document.getFileMetaData().getFileType());
			vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
			vo.setUploader(document.getUserAccountName());

			vo.setGroupName(document.getGroupName());
			vo.setSubGroupName(document.getSubGroupName());
			// A tag list whose first entry is "undefined" counts as having no tags.
			if (document.getFileMetaData().getTags() != null && !document.getFileMetaData().getTags().isEmpty()
					&& !"undefined".equals(document.getFileMetaData().getTags().get(0))) {
				vo.setTagsenable(true);
				vo.setTags(String.join(", ", document.getFileMetaData().getTags()));
			}
			if (document.getFileMetaData().getMetatags() != null && !document.getFileMetaData().getMetatags().isEmpty()
					&& !"undefined".equals(document.getFileMetaData().getMetatags().get(0))) {
				vo.setMetaenable(true);
			}
			// Only the latest version with nested older versions is marked as having versions.
			if (document.getMainfiledata() != null && document.getMainfiledata().size() > 0 && document.getLatestVersion()) {
				vo.setContainsversions(true);
			}
			vo.setKeywords(document.getFileMetaData().getTags());
			vo.setDocumentLinkId(document.getDocumentLinkId());
			vo.setVersionId(document.getDocumentUniqueReference());

			// For a search hit, counts occurrences per OCR page and sums them. For example, pages
			// 3 and 1 with 2 and 1 hits give a total of 3, listed in page order 1 then 3. An older
			// version with any hit is flagged so its version list opens.
			if (ocrDocMap != null && ocrDocMap.get(document.get_id().toString()) != null
					&& !ocrDocMap.get(document.get_id().toString()).isEmpty()) {
				List<MainFileOcrPages> ocrPages = ocrDocMap.get(document.get_id().toString());
				List<PageDetails> pagedetailsList = new ArrayList<PageDetails>();
				String value = documentListViewRequestVo.getSearchValue().toLowerCase();
				Integer totalOccurence = 0;
				for (MainFileOcrPages page : ocrPages) {
					PageDetails pagedetails = new PageDetails();
					pagedetails.setPageno(page.getPageNo());
					Integer currentOccurence = subsrting_rec(page.getOcrText(), value);
					pagedetails.setOccurrence(currentOccurence);
					totalOccurence = totalOccurence + currentOccurence;
					pagedetailsList.add(pagedetails);
				}
				if (Boolean.FALSE.equals(document.getLatestVersion()) && totalOccurence > 0) {
					vo.setOpenVersions(true);
				}
				vo.setOccurence(totalOccurence);
				pagedetailsList.sort((o1, o2) -> o1.getPageno().compareTo(o2.getPageno()));
				vo.setPagesContainsText(pagedetailsList);
			}
			// An older version whose stored file name contains the raw search value, compared
			// case-sensitively, is also flagged to open.
			if (Boolean.FALSE.equals(document.getLatestVersion()) && !(documentListViewRequestVo.getSearchValue() == null
					|| "".equals(documentListViewRequestVo.getSearchValue()))) {
				if (document.getFileMetaData().getFileName().contains(documentListViewRequestVo.getSearchValue())) {
					vo.setOpenVersions(true);
				}
			}

			if (document.getIsOcrCompleted() != null && ocrStatusNotCompleted.equals(document.getIsOcrCompleted())) {
				vo.setOcrStatus(ocrStatusNotCompleted);
			} else if (document.getIsOcrCompleted() != null
					&& !ocrStatusNotCompleted.equals(document.getIsOcrCompleted())) {
				vo.setOcrStatus("Completed");
			}

			vo.setContainsrelateddocuments(document.getIsLinkeddocAvailable());

			// If any nested version is flagged to open, the parent is flagged too, so a hit deep
			// in the history still surfaces at the top level.
			if (document.getMainfiledata() != null && !document.getMainfiledata().isEmpty()) {
				List<FilePropertiesVo> versiondocuments = new ArrayList<>();
				versiondocuments = prepareMainFileVo(documentListViewRequestVo, versiondocuments,
						document.getMainfiledata(), ocrDocMap);
				vo.setVersioningFileProperties(versiondocuments);
				for (FilePropertiesVo prop : versiondocuments) {
					if (prop.isOpenVersions()) {
						vo.setOpenVersions(true);
						break;
					}
				}
			}
			vo.setFileRefId(document.getFileRefId());
			documents.add(vo);
		}
		return documents;
	}

	/**
	 * Builds an "IN" filter on the given field. Its only caller passes "groupId" with the
	 * permitted folder ids.
	 */
	private FilterVO getFolderFilter(List<String> folderIds, String type) {
		FilterVO folderFilter = new FilterVO();
		folderFilter.setFilterType("IN");
		folderFilter.setFieldName(type);
		folderFilter.setValues(folderIds);
		return folderFilter;
	}

	/**
	 * Counts occurrences by removing the first match and recursing until none is left. For
	 * example, "abab" with "ab" becomes "ab", then "", giving 2. Pattern.quote makes regex
	 * characters in the search text literal. Callers only reach this with a non-empty search
	 * value.
	 */
	private int subsrting_rec(String str, String sub) {
		if (str.contains(sub)) {
			return 1 + subsrting_rec(str.replaceFirst(Pattern.quote(sub), ""), sub);
		} else {
			return 0;
		}
	}

	/**
	 * Copies the document ids in the set's iteration order.
	 */
	private List<String> SetToList(Set<String> docIds) {
		int n = docIds.size(); // your set size
		List<String> docIdsList = new ArrayList(n);

		for (String x : docIds)
			docIdsList.add(x);

		return docIdsList;
	}

	/**
	 * Lists a document's versions oldest first by upload date and numbers them from 1. The page
	 * count is fetched only for versions whose OCR is not completed.
	 */
	public List<FilePropertiesVo> getVersions(String documentId, String documentVersionId) {
		List<MainFIleData> versions = DocumentListDaoImpl.getVersionsOfDocument(documentId, documentVersionId);
		List<FilePropertiesVo> ver = new ArrayList<>();

		Collections.sort(versions, new Comparator<MainFIleData>() {
			@Override
			public int compare(MainFIleData m1, MainFIleData m2) {
				return m1.getFileMetaData().getUploadedDate().compareTo(m2.getFileMetaData().getUploadedDate());
			}
		});

		if (versions != null && versions.size() > 0) {

			Integer i = 0;
			for (MainFIleData data : versions) {
				FilePropertiesVo vo = new FilePropertiesVo();
				vo.setDocumentName(data.getFileMetaData().getFileName());
				vo.setDocumentId(data.get_id().toString());
				vo.setUploadedDate(dateIntoString(data.getFileMetaData().getUploadedDate()));
				vo.setUploader(data.getUserAccountName());
				vo.setDocumentType(data.getFileMetaData().getFileType());
				vo.setVersionId(data.getDocumentUniqueReference());
				i = i + 1;
				vo.setVersionno(i);

				if (data.getIsOcrCompleted() != null && ocrStatusNotCompleted.equals(data.getIsOcrCompleted())) {
					vo.setOcrStatus(ocrStatusNotCompleted);
					vo.setTotalPages(iFileExplorerDao.getPageCount(data.get_id().toString()));
				} else if (data.getIsOcrCompleted() != null
						&& !ocrStatusNotCompleted.equals(data.getIsOcrCompleted())) {
					vo.setOcrStatus("Completed");
				}
				ver.add(vo);
			}
		}
		return ver;
	}

	/**
	 * Builds the side panel for one document: key/value pairs from its tags and metatags, plus
	 * every document sharing the given link id. A null document gives empty tag lists.
	 */
	public DocumentListSideViewResponse getSideViewDetails(String documentLinkId, String documentId) {

		DocumentListSideViewResponse sideViewDetails = new DocumentListSideViewResponse();
		MainFIleData documentForTags = DocumentListDaoImpl.getMainFileDataById(documentId);
		List<KeyValuePairVo> keywords = new ArrayList<>();
		if (documentForTags != null && documentForTags.getFileMetaData().getTags() != null) {
			for (String tag : documentForTags.getFileMetaData().getTags()) {
				// Tags split on ':' into key and value, and any parts after the second are
				// dropped. For example, "type:invoice" gives key type and value invoice, while
				// "draft" gives a key with no value. A lone "undefined" is skipped.
				String[] splitted = tag.split(":");

				if (splitted.length >= 2) {
					KeyValuePairVo vo = new KeyValuePairVo();
					vo.setKey(splitted[0]);
					vo.setValue(splitted[1]);
					keywords.add(vo);
				} else {
					KeyValuePairVo vo = new KeyValuePairVo();
					if (!(splitted[0].equals("undefined"))) {
						vo.setKey(splitted[0]);
						keywords.add(vo);
					}
				}
			}
		}

		sideViewDetails.setKeywords(keywords);

		List<KeyValuePairVo> metakeywords = new ArrayList<>();
		if (documentForTags != null && documentForTags.getFileMetaData().getMetatags() != null) {
			for (String tag : documentForTags.getFileMetaData().getMetatags()) {
				String[] splitted = tag.split(":");

				// Unlike tags, metatags without a ':' are dropped entirely.
				if (splitted.length >= 2) {
					KeyValuePairVo vo = new KeyValuePairVo();
					vo.setKey(splitted[0]);
					vo.setValue(splitted[1]);
					metakeywords.add(vo);
				}
			}
		}

		sideViewDetails.setMetatags(metakeywords);

		List<MainFIleData> linkedDocuments = DocumentListDaoImpl.getMainFileDataByLinkId(documentLinkId);
		List<FilePropertiesVo> documents = new ArrayList<>();
		for (MainFIleData document : linkedDocuments) {
			FilePropertiesVo vo = new FilePropertiesVo();

			vo.setDocumentId(document.get_id().toString());
			if (enviProps.getUniqueReference().equals("Afnic")) {
				vo.setDocumentName(document.getFileMetaData().getFileName());
			} else {
				vo.setDocumentName(document.getFileMetaData().getOrgFileName());
			}
			vo.setDocumentSize(Float.parseFloat(
					new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(((float) document.getFileMetaData().getFileSize() / 1024))));
			vo.setDocumentType(document.getFileMetaData().getFileType());
			vo.setUploadedDate(dateIntoString(document.getFileMetaData().getUploadedDate()));
			vo.setUploader(document.getUserAccountName());
			vo.setGroupName(document.getGroupName());
			vo.setSubGroupName(document.getSubGroupName());
			vo.setKeywords(document.getFileMetaData().getTags());
			vo.setDocumentLinkId(document.getDocumentLinkId());

			documents.add(vo);
		}
		sideViewDetails.setReferedDocuments(documents);

		return sideViewDetails;

	}

	public List<String> getDocumentTypes() {
		return LowcodeUtils.getDocumentTypes();
	}

	/**
	 * Builds the same application, folder and OCR-derived document-id restrictions as
	 * getDocuments, so the count matches the paged list. The OCR lookup comes after the filters
	 * here, which does not change the result because it only sets the request's document ids.
	 */
	public long getDocumentsCount(DocumentListViewRequestVo documentListViewRequestVo) {
		long count = 0;
		List<FilterVO> filterVos = documentListViewRequestVo.getFilterVos();
		if (!enviProps.getUniqueReference().equals("Afnic")) {
			filterVos.stream().filter(a -> a.getName() != null && a.getName().equalsIgnoreCase("File Name"))
					.forEach(a -> a.setFieldName("fileMetaData.orgFileName"));
		}
		List<String> folderIds = new ArrayList<String>();
		FilterVO applicationFilter = filterVos.stream()
				.filter(a -> a.getFieldName().equals("userAccountName") )
				.findFirst().orElse(null);
		List<Users> users = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (loggedInUser.getIsAdminUser()) {
			users = iUserMangerDao.getApplicationUsers();
		} else { // Look for permissions, process, folderName
			UserPermissions userPermissions = iUserMangerDao
					.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			
			if (userPermissions != null && userPermissions.getMappedApplications() != null)
			for(RoleManagerVo role : userPermissions.getMappedUserRole()) {
				RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
				if(roleVa.getMappedApplications() != null) {
					for(Applications application : roleVa.getMappedApplications()) {
						if(!userPermissions.getMappedApplications().stream().anyMatch(a -> a.getApplicationId().equals(application.getApplicationId())))
							userPermissions.getMappedApplications().add(application);
					}
				}
			}
			
			if (userPermissions != null && userPermissions.getMappedApplications() != null) {
				for (Applications mappedApplication : userPermissions.getMappedApplications()) {
					users.add(iUserMangerDao.getUserByUserId(mappedApplication.getApplicationId()));
					if (mappedApplication.getFolder() != null && !mappedApplication.getFolder().isEmpty()) {
						for (Folder folder : mappedApplication.getFolder()) {
							folderIds.add(folder.getFolderid());
						}
					}
				}
			}
		}

		if (applicationFilter != null && !applicationFilter.getValueAsString().equals("All")) {
			users = users.stream()
					.filter(a -> a.getUsername().equalsIgnoreCase(applicationFilter.getValueAsString()))
					.collect(Collectors.toList());
		}
		filterVos = filterVos.stream().filter(a -> !a.getFieldName().equals("userAccountName"))
				.collect(Collectors.toList());

		List<String> applicationIds = new ArrayList<>();
		for (Users user : users) {
			applicationIds.add(user.get_id().toString());
		}

		filterVos.add(getApplicationFilterVo(applicationIds));
		if (folderIds != null && !folderIds.isEmpty()) {
			FilterVO folderfilter = getFolderFilter(folderIds, "groupId");
			filterVos.add(folderfilter);
		}

		Map<String, List<MainFileOcrPages>> ocrDocMap = null;
		if (!(documentListViewRequestVo.getSearchValue() == null
				|| "".equals(documentListViewRequestVo.getSearchValue()))) {
			String value = documentListViewRequestVo.getSearchValue().toLowerCase();
			List<MainFileOcrPages> ocrDocWithPages = DocumentListDaoImpl.getListOfDocWithPages(value);
			ocrDocMap = ocrDocWithPages.stream().collect(Collectors.groupingBy(MainFileOcrPages::getDocumentId));
			if (!(ocrDocMap.keySet() == null || ocrDocMap.keySet().isEmpty())) {
				List<String> docIds = SetToList(ocrDocMap.keySet());
				documentListViewRequestVo.setDocumentIds(docIds);
			}
		}

		count = DocumentListDaoImpl.getFileListCount(filterVos, documentListViewRequestVo.getDocumentIds(),
				documentListViewRequestVo.getSearchValue());
		return count;

	}

	/**
	 * Restricts results to records whose userAccountId is among the permitted application account
	 * ids.
	 */
	private FilterVO getApplicationFilterVo(List<String> applicationIds) {
		FilterVO applicationFilter = new FilterVO();
		applicationFilter.setFilterType("IN");
		applicationFilter.setFieldName("userAccountId");
		applicationFilter.setValues(applicationIds);
		return applicationFilter;
	}

	/**
	 * Formats as day-first with a 24-hour clock, for example 05-03-2021 14:07:09, in the JVM's
	 * default time zone. A new formatter is created on each call because SimpleDateFormat is not
	 * thread-safe.
	 */
	private String dateIntoString(Date parsingDate) {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(parsingDate);
	}

	public List<FieldType> getAllFields() {
		return IDocumentViewerDao.getAllFields();
	}

}
