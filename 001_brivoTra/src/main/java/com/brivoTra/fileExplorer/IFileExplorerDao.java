/*
 * Declares the data-access contract behind the file explorer: filtered listings, the user list,
 * lookups of stored files, saves of lock state and file groups, and a page-count read. Stored
 * files can be looked up by group, file, sub-group (plain and numbered one to five), user account
 * or key.
 */
package com.brivoTra.fileExplorer;

import com.brivoTra.models.FIleExplorerDetailsVo;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.Users;

import java.util.List;

/*
	This interface is used by the application to get the file explorer data from the database. 
*/
public interface IFileExplorerDao {

	List<FIleExplorerDetailsVo> getFileExplorerDetails(List<FilterVO> filterVo, FilterVO appFilter, boolean documentLock);
	
	List<Users> getUsers();

	List<MainFIleData> getDocumentsByGroupId(String groupId);

	MainFIleData getDocumentByFileId(String fileId);

	void deleteDocument(MainFIleData data);

	List<MainFIleData> getDocumentBySubGroupId(String subGroupId);

	List<MainFIleData> getDocumentBySubGroupId1(String subGroupId1);

	List<MainFIleData> getDocumentBySubGroupId2(String subGroupId2);
	
	List<MainFIleData> getDocumentBySubGroupId3(String subGroupId3);
	
	List<MainFIleData> getDocumentBySubGroupId4(String subGroupId4);
	
	List<MainFIleData> getDocumentBySubGroupId5(String subGroupId5);

	List<MainFIleData> getDocumentBySubGroup(String subGroupId, String subGroupName);

	MainFIleData saveLockorUnLockFile(MainFIleData mainFIleData);

	FileGroup getFileGroupById(String fileGroupId);

	void saveFileGroup(FileGroup fileGroup);

	/**
	 * Overloads the one-argument getDocumentBySubGroupId with an extra key, so which lookup runs
	 * is chosen by the argument count.
	 */
	List<MainFIleData> getDocumentBySubGroupId(String subGroupId, String key);

	List<MainFIleData> getDocumentByUserAccountId(String userAccountId);

	Integer getPageCount(String documentId);

	List<MainFIleData> getSignedFilesList();


}
