package com.brivoTra.fileExplorer;

import com.brivoTra.exception.DVException;
import com.brivoTra.fileExplorer.model.CreateSessionRequest;
import com.brivoTra.models.Applications;
import com.brivoTra.models.DocumentSessionResponse;
import com.brivoTra.models.DocumentUploadRequestVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ExplorerDetails;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FilePropertiesVo;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.SessionInnerData;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/*
	This interface is providing the File Explorer, File Upload operations.
 */

public interface IFIleExplorerService {

	public ExplorerDetails getFileDetails(List<FilterVO> filterVo);

	DocumentUploadResponse uploadFile(List<MultipartFile> files, String groupId, String subGroupId, String subGroupId1,
			List<String> tags, String title, String author, String keywords, String subject, String comments, boolean isPublic,
			String applicationName, String createdBy, String createdByName, boolean isFromSign, String assetId,
			String taskDocId, String path, String oldDocId, String appId, String fss, String workitemid,
			String reservedBy, boolean OCRRequired, boolean isFreshClick, boolean isTestCase,
			String versionsFileId) throws DVException;


	DocumentSessionResponse createSession(CreateSessionRequest createSessionRequest) throws DVException;

	DocumentSessionResponse createSessiondown(String fileId, String sessionExpiry, String userId, boolean isPdf) throws DVException;

	void deleteDocument(String groupId, String fileId, String subGroup, String subGroup1, String subGroup2, String subGroup3, String subGroup4, String subGroup5);

	List<FilePropertiesVo> getFileProperties(String fileId, String groupId, String userId);

	List<Applications> getMappedApplications();

	void lockOrUnlockFile(String fileId, boolean locking);

	void LockSubGroupFiles(String id, boolean control, String userId);

	void updateViewed(String fileId);

	void updateFileIsClosed(String fileId, Integer fileIsClosed);

	void moveFile(String groupId, String userId, String fileId, String targetGroupId, String folderName) throws DVException;

	Applications getDocumentOfMoveFile(String moveFileId);

	Integer getOcrPageCompletedCount(String batchId);

	void createProducts(Integer productName, String password);

	List<FileGroup> getSubFolderListByAppName(String applicationName);

	Map<Integer, String> getOCRtextByDocId(String fileId);

	String getDocumentNameById(String fileId);

	byte[] getByteFromSessionId(SessionInnerData sessionData, Integer requestPageNumber) throws DVException;

	void uploadBulkUploadStatus(String text, String text2);

	DocumentUploadResponse docUploadMain(DocumentUploadRequestVo request) throws IOException, DocumentException, DVException;

	List<FilePropertiesVo> getFilePropertiesList(List<String> groupId, List<String> subGroupId, List<String> fileIds);

	String getLatestFileInfo(String fileId);


}
