package com.brivoTra.dao;

import com.brivoTra.exception.DVException;
import com.brivoTra.models.AccessToken;
import com.brivoTra.models.DocumentDrawingLogs;
import com.brivoTra.models.DocumentDrawings;
import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.FieldType;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.Folder;
import com.brivoTra.models.MailLogs;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MsgFileData;
import com.brivoTra.models.SearchAuditLogsVo;
import com.brivoTra.models.Users;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.InputStream;
import java.util.List;

import org.bson.types.ObjectId;

public interface IDocumentViewerDao {

	public MainFIleData saveMainData(MainFIleData mainFileData);

	public DocumentSession saveDocumentSession(DocumentSession documentSession);

	public DocumentSession getDocumentSession(String uniqueId);

	public void saveMailLogs(MailLogs mailLogs);

	public AccessToken saveAccessToken(AccessToken accessToken);

	public Users saveUser(Users user);

	public Users getUserByUserName(String userName);

	public void saveDocumentDrawings(DocumentDrawings documentDrawings, String selectedLabelName);

	public DocumentDrawings getDocumentDrawing(String documentIdvalue, String userName);

	public MainFIleData getMainFileDataById(String documentId);

	public void saveGridFsFile(InputStream uploadedInputStream, DBObject metaData, String fileId, String mongoId,String collectionName) throws DVException;

	public GridFSDBFile getGridFsFileByQuery(String fileId, String collectionName);

	public void removeGridFsFile(ObjectId objectId, String collectionName);

	public FileGroup saveFileGroup(FileGroup fileGroup);

	public FileGroup getFileGroup(String groupName);

	public void saveDocumentUploadResponse(DocumentUploadResponse documentUploadResponse);
	
	public FileGroup getFileGroupByGroupNameAndApplication(String groupName, String applicationId);
	
	public FileGroup getSubFileGroupByGroupNameAndApplicationAndSubGroupName(String groupName, String applicationId,String subGroupName,String date,
			String month, String year,String employeeC,String moduleC);

	public MsgFileData getMsgFileDataByQuery(String fileId, String collectionName);
	
	public GridFSDBFile getGridFsFileByUniqueId(String string,String collectionName);

	public void saveDocumentDrawingLogs(DocumentDrawingLogs documentDrawingLogs);

	public List<DocumentDrawingLogs> getDrawingLogs(String documentIdvalue);

	public DocumentDrawingLogs getSelectedDrawing(String drawingLogsId);

	public List<Folder> getListFileGroup(String applicationId);

	public MainFIleData getByDocUniqueId(String docUniqueId, String applicationId);

	List<DocumentDrawingLogs> getDrawingLogsByUserName(String userName, Integer page, Integer size,
			String sortField, String sortOrder,SearchAuditLogsVo searchAuditLogsVo);
	
	List<DocumentDrawingLogs> getAllDrawingLogs(Integer page, Integer size,String sortField, String sortOrder, SearchAuditLogsVo searchAuditLogsVo);

	public Integer getAllDrawingLogsCount(int page, int size, String sortField, String sortOrder,SearchAuditLogsVo searchAuditLogsVo);

	public Integer getDrawingLogsByUserNameCount(String userName, int page, int size, String sortField,String sortOrder,SearchAuditLogsVo searchAuditLogsVo);	

	public void updateGridFsFile(InputStream uploadedInputStream, DBObject metaData, String fileId, String applicationId, String collecctionNmae) throws DVException;
	
	public List<FieldType> getAllFields();
	
	public MsgFileData getEmlFileDataByQuery(String emlId, String collectionName);

    MsgFileData getmsgDataByQuery(String msgId, String collectionName);

}
