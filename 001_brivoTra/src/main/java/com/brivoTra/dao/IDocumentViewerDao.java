/*
 * Declares the persistence operations the document viewer relies on: saving and loading file
 * metadata, sessions, mail logs, tokens, users, file groups, drawings and drawing logs, and
 * storing, reading or removing file content through MongoDB GridFS. Drawings and GridFS files take
 * a caller-supplied collection name, so the caller decides which store each one is written to and
 * read from. Drawing-log listings are paged and sorted by skip, limit, column, direction and a
 * search object, and each listing has a count method that takes the same arguments.
 */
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

	public DocumentSession getDocumentSession(String sessionId);

	public void saveMailLogs(MailLogs logs);

	public AccessToken saveAccessToken(AccessToken accessToken);

	public Users saveUser(Users user);

	public Users getUserByUserName(String userName);

	/**
	 * The collection name passed here must match the one later given to getDocumentDrawing, or the
	 * drawing is looked for in a different store.
	 */
	public void saveDocumentDrawings(DocumentDrawings drawing, String collectionName);

	public DocumentDrawings getDocumentDrawing(String documentId, String collectionName);

	public MainFIleData getMainFileDataById(String id);

	/**
	 * DVException is checked, so every caller of a GridFS write must catch or declare it.
	 */
	public void saveGridFsFile(InputStream inputStream, DBObject metaData, String fileName, String contentType,String collectionName) throws DVException;

	public GridFSDBFile getGridFsFileByQuery(String collectionName, String documentId);

	/**
	 * Removal goes by the stored file's ObjectId, while the lookups above and below take a
	 * document id or unique id string.
	 */
	public void removeGridFsFile(ObjectId id, String collectionName);

	public FileGroup saveFileGroup(FileGroup fileGroup);

	public FileGroup getFileGroup(String id);

	public void saveDocumentUploadResponse(DocumentUploadResponse documentUploadResponse);
	
	public FileGroup getFileGroupByGroupNameAndApplication(String applicationId, String groupName);
	
	/**
	 * Besides the group name, five more sub group names are passed positionally, so callers must
	 * keep that argument order.
	 */
	public FileGroup getSubFileGroupByGroupNameAndApplicationAndSubGroupName(String applicationId, String groupName,String subGroupName,String subGroupName1,
			String subGroupName2, String subGroupName3,String subGroupName4,String subGroupName5);

	public MsgFileData getMsgFileDataByQuery(String collectionName, String documentId);
	
	public GridFSDBFile getGridFsFileByUniqueId(String collectionName,String uniqueId);

	public void saveDocumentDrawingLogs(DocumentDrawingLogs documentDrawingLogs);

	public List<DocumentDrawingLogs> getDrawingLogs(String documentId);

	public DocumentDrawingLogs getSelectedDrawing(String id);

	public List<Folder> getListFileGroup(String id);

	public MainFIleData getByDocUniqueId(String id, String appId);

	/**
	 * Skip and limit are boxed Integer here, unlike the count methods below.
	 */
	List<DocumentDrawingLogs> getDrawingLogsByUserName(String userName, Integer skip, Integer limit,
			String sortedColumn, String sortedCondition,SearchAuditLogsVo searchAuditLogsVo);
	
	List<DocumentDrawingLogs> getAllDrawingLogs(Integer skip, Integer limit,String sortedColumn, String sortedCondition, SearchAuditLogsVo searchAuditLogsVo);

	/**
	 * Skip and limit are primitive int here, so passing a null Integer left over from a listing
	 * call throws NullPointerException when it is unboxed.
	 */
	public Integer getAllDrawingLogsCount(int skip, int limit, String sortedColumn, String sortedCondition,SearchAuditLogsVo searchAuditLogsVo);

	public Integer getDrawingLogsByUserNameCount(String userName, int skip, int limit, String sortedColumn,String sortedCondition,SearchAuditLogsVo searchAuditLogsVo);	

	/**
	 * Takes the same arguments as saveGridFsFile and can throw the same checked DVException.
	 */
	public void updateGridFsFile(InputStream inputStream, DBObject metaData, String fileName, String contentType, String collectionName) throws DVException;
	
	public List<FieldType> getAllFields();
	
	public MsgFileData getEmlFileDataByQuery(String collectionName, String documentId);

    MsgFileData getmsgDataByQuery(String collectionName, String documentId);

}
