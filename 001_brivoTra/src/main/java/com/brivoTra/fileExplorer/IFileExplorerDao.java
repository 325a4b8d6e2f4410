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

	List<FIleExplorerDetailsVo> getFileExplorerDetails(List<FilterVO> filterVo, FilterVO filterTypeVo, boolean isAllGroups);
	
	List<Users> getUsers();

	List<MainFIleData> getDocumentsByGroupId(String groupId);

	MainFIleData getDocumentByFileId(String fileId);

	void deleteDocument(MainFIleData file);

	List<MainFIleData> getDocumentBySubGroupId(String subGroupId);

	List<MainFIleData> getDocumentBySubGroupId1(String subGroupId1);

	List<MainFIleData> getDocumentBySubGroupId2(String subGroupId2);
	
	List<MainFIleData> getDocumentBySubGroupId3(String subGroupId3);
	
	List<MainFIleData> getDocumentBySubGroupId4(String subGroupId4);
	
	List<MainFIleData> getDocumentBySubGroupId5(String subGroupId5);

	List<MainFIleData> getDocumentBySubGroup(String groupId, String subGroups);

	MainFIleData saveLockorUnLockFile(MainFIleData file);

	FileGroup getFileGroupById(String moveFileId);

	void saveFileGroup(FileGroup folder);

	List<MainFIleData> getDocumentBySubGroupId(String subGroupId, String groupId);

	List<MainFIleData> getDocumentByUserAccountId(String userId);

	Integer getPageCount(String batchId);

	List<MainFIleData> getSignedFilesList();


}
