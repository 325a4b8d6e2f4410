/*
 * Declares the service contract for the file explorer: listing files through filter objects,
 * uploading files into a group and sub-group hierarchy, opening document sessions, and the delete,
 * lock, move, OCR, property and bulk-upload calls that act on stored files. The interface fixes
 * only names, inputs, results and which calls may throw DVException. How each call is carried out
 * belongs to the implementing class.
 */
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

	/**
	 * Takes the upload's place in the hierarchy as separate parameters: a group, a sub-group and
	 * four more numbered sub-group id and name pairs, followed by flags. Many adjacent parameters
	 * share the types String or boolean, so callers must keep the exact order, because a swap
	 * still compiles.
	 */
	DocumentUploadResponse uploadFile(List<MultipartFile> files, String groupName, String subGroupName, String userId,
			List<String> tags, String groupId, String subGroupId, String qrTemplateId, String ocrTemplateId, String qrCode, boolean isRevision,
			String linkId, String expiryDate, String fileRefId, boolean fileConverted, String subGroupId1,
			String subGroupId2, String subGroupName1, String subGroupName2, String subGroupId3, String subGroupId4, String subGroupName3,
			String subGroupName4, boolean signDoc, boolean isUploadByTemplate, boolean isBulkUpload,
			String convertedFileName) throws DVException;


	DocumentSessionResponse createSession(CreateSessionRequest request) throws DVException;

	/**
	 * There are two ways to open a session. createSession takes a CreateSessionRequest that also
	 * carries the deeper sub-group ids and an expiry time. This variant takes only the group, file
	 * and sub-group ids and the view-only flag.
	 */
	DocumentSessionResponse createSessiondown(String groupId, String fileId, String subGroupId, boolean isViewOnly) throws DVException;

	/**
	 * Takes up to five numbered sub-group ids besides the group and sub-group, the same depth that
	 * CreateSessionRequest carries.
	 */
	void deleteDocument(String groupId, String fileId, String subGroupId, String subGroupId1, String subGroupId2, String subGroupId3, String subGroupId4, String subGroupId5);

	List<FilePropertiesVo> getFileProperties(String groupId, String fileId, String subGroupId);

	List<Applications> getMappedApplications();

	void lockOrUnlockFile(String fileId, boolean isLock);

	void LockSubGroupFiles(String subgroupId, boolean isLock, String key);

	void updateViewed(String fileId);

	void updateFileIsClosed(String sessionId, Integer position);

	void moveFile(String movefileId, String groupId, String groupName, String subGroupId, String subGroupName) throws DVException;

	Applications getDocumentOfMoveFile(String appId);

	Integer getOcrPageCompletedCount(String documentId);

	void createProducts(Integer productRefId, String ProductName);

	List<FileGroup> getSubFolderListByAppName(String groupName);

	Map<Integer, String> getOCRtextByDocId(String docId);

	String getDocumentNameById(String docId);

	byte[] getByteFromSessionId(SessionInnerData innerData, Integer position) throws DVException;

	void uploadBulkUploadStatus(String id, String status);

	/**
	 * Unlike uploadFile, this takes a single request object. Besides DVException, it may also
	 * throw IOException and the com.lowagie.text DocumentException from the PDF library.
	 */
	DocumentUploadResponse docUploadMain(DocumentUploadRequestVo vo) throws IOException, DocumentException, DVException;

	List<FilePropertiesVo> getFilePropertiesList(List<String> fileIds, List<String> groupIds, List<String> subGroupIds);

	String getLatestFileInfo(String fileId);


}
