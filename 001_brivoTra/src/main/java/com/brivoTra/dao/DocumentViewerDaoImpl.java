/*
 * Stores and looks up the document viewer's MongoDB records: users, access tokens, file records,
 * sessions, mail logs, drawings, file groups and field types, mostly through Spring's
 * MongoOperations. File bytes go into GridFS through the legacy driver API. They are encrypted
 * first and then compressed, so reading them back means decompressing before decrypting.
 * getListFileGroup turns the flat group and subgroup fields on each file record into a folder
 * tree. The drawing-log search, page and count methods turn a list of search fields into one
 * Criteria, using the shared helpers containsPattern and findDocumentIdByDocumentName.
 */
package com.brivoTra.dao;

import com.brivoTra.constants.Constants;
import com.brivoTra.dateutilis.DateUtilis;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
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
import com.brivoTra.models.SearchField;
import com.brivoTra.models.Users;
import com.brivoTra.validator.CommonValidator;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOptions;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Data access implementation for the document viewer
 */
@Repository
public class DocumentViewerDaoImpl implements IDocumentViewerDao {

	/**
	 * One logger shared by all instances; failures are logged here before they are rethrown or
	 * swallowed.
	 */
	private static Logger log = LoggerFactory.getLogger(DocumentViewerDaoImpl.class);

	/**
	 * Compresses bytes that have already been encrypted, in both saveGridFsFile and
	 * updateGridFsFile.
	 */
	@Autowired
	private FileCompressAndDecompress fileCompressAndDecompress;

	/**
	 * Encrypts the raw uploaded bytes before compression, so stored GridFS content is never plain
	 * file data.
	 */
	@Autowired
	private FileCrypto crypto;

	/**
	 * Used for all mapped reads, writes, counts and aggregations; the collection comes from the
	 * entity mapping unless a name is passed in.
	 */
	@Autowired
	private MongoOperations mongoOperations;

	/**
	 * Supplies the legacy database handle that the older GridFS API needs; each GridFS method
	 * builds a new GridFS bucket from it on every call.
	 */
	@Autowired
	private MongoDbFactory dbFactory;

	/**
	 * This method is used to save user details
	 */
	@Override
	public Users saveUser(Users user) {
		// save inserts the user, or replaces it when the id already exists; the same instance is
		// returned, with any generated id set by save.
		mongoOperations.save(user);
		return user;
	}

	/**
	 * This method is used to save AccessToken
	 */
	@Override
	public AccessToken saveAccessToken(AccessToken AccessToken) {
		mongoOperations.save(AccessToken);
		return AccessToken;
	}

	/**
	 * This method is used to get user by UserName
	 */
	@Override
	public Users getUserByUserName(String UserName) {
		// Exact, case-sensitive match on "username"; findOne returns the first match or null.
		Query query = new Query(Criteria.where("username").is(UserName));
		return mongoOperations.findOne(query, Users.class);
	}

	/**
	 * This method is used to save main data
	 */

	@Override
	public MainFIleData saveMainData(MainFIleData mainFIleData) {
		mongoOperations.save(mainFIleData);
		return mainFIleData;
	}

	/**
	 * This method is used to get main data by id
	 */
	@Override
	public MainFIleData getMainFileDataById(String id) {
		// ne(true) also matches records where isDeleted is missing or null, so only records
		// flagged true count as deleted.
		Query query = new Query(Criteria.where("_id").is(id).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, MainFIleData.class);
	}

	/**
	 * This method is used to get main data by DocUniqueId
	 */
	@Override
	public MainFIleData getByDocUniqueId(String id, String appId) {
		// The record must match the unique reference and the account; ne(false) treats records
		// without a latestVersion field as the latest version.
		Query query = new Query(Criteria.where("documentUniqueReference").is(id).and("userAccountId").is(appId)
				.and("isDeleted").ne(true).and("latestVersion").ne(false));
		return mongoOperations.findOne(query, MainFIleData.class);
	}

	/**
	 * This method is used to save document session
	 */
	@Override
	public DocumentSession saveDocumentSession(DocumentSession DocumentSession) {
		mongoOperations.save(DocumentSession);
		return DocumentSession;
	}

	/**
	 * This method is used to get document session
	 */

	@Override
	public DocumentSession getDocumentSession(String sessionId) {
		// An expired session and an unknown id both give null, because the expiry must be now or
		// later; now() is taken in the server's default time zone.
		Query query = new Query(Criteria.where("expirationDateAndTime").gte(LocalDateTime.now()).and("_id").is(sessionId));
		return mongoOperations.findOne(query, DocumentSession.class);
	}

	/**
	 * This method is used to save mail logs
	 */
	@Override
	public void saveMailLogs(MailLogs logs) {
		mongoOperations.save(logs);
	}

	/**
	 * This method is used to get document drawing
	 */
	@Override
	public DocumentDrawings getDocumentDrawing(String documentId, String collectionName) {
		// Each name maps to its own collection, for example "ABC" becomes "DRAWINGS_ABC";
		// saveDocumentDrawings adds the same prefix, so reads find what it wrote.
		collectionName = "DRAWINGS_" + collectionName;
		Query query = new Query(Criteria.where("documentId").is(documentId));
		return mongoOperations.findOne(query, DocumentDrawings.class, collectionName);

	}

	/**
	 * This method is used to save document drawing
	 */
	@Override
	public void saveDocumentDrawings(DocumentDrawings drawing, String collectionName) {
		collectionName = "DRAWINGS_" + collectionName;
		mongoOperations.save(drawing, collectionName);
	}

	/**
	 * This method is used to save document drawing logs
	 */
	@Override
	public void saveDocumentDrawingLogs(DocumentDrawingLogs drawinglogs) {
		// Unlike drawings, the logs go to the single collection mapped for DocumentDrawingLogs,
		// which the drawing-log queries below read.
		mongoOperations.save(drawinglogs);

	}

	/**
	 * This method is used to save the gridfs file
	 */
	@Override
	public void saveGridFsFile(InputStream inputStream, DBObject metaData, String fileName, String contentType,
			String collectionName) throws DVException {
		// The whole stream is read into memory. Encryption comes first and compression second, so
		// a reader must decompress and then decrypt.
		try {
			byte[] encryptedFile = crypto.encrypt(IOUtils.toByteArray(inputStream));
			byte[] compressedFile = fileCompressAndDecompress.compress(encryptedFile);

			// The bucket name becomes the prefix of the ".files" and ".chunks" collections;
			// getMsgFileDataByQuery reads the ".files" side directly.
			GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), collectionName);
			GridFSInputFile gridFSInputFile = gridFS.createFile(compressedFile);
			gridFSInputFile.setMetaData(metaData);
			// The compressed bytes are split into chunks of this size, set before anything is
			// written.
			gridFSInputFile.setChunkSize(Constants.GRIDFS_FILE_CHUNK_SIZE);
			gridFSInputFile.setFilename(fileName);
			gridFSInputFile.setContentType(contentType);
			// The chunks are written first, then the file document that points to them.
			gridFSInputFile.saveChunks();
			gridFSInputFile.save();
		} catch (Exception e1) {
			log.error("Error while saveGridFsFile : ", e1);
			throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
		}
	}

	/**
	 * This method is used to get gridfs file by query
	 */
	@Override
	public GridFSDBFile getGridFsFileByQuery(final String collectionName, final String documentId) {
		// Matches the documentId kept in the file's metadata; gives the first match or null, and
		// its content is still compressed and encrypted.
		GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), collectionName);
		DBObject queryFS = new BasicDBObject();
		queryFS.put("metadata.documentId", documentId);
		return gridFS.findOne(queryFS);
	}

	/**
	 * This method is used to get gridfs file by unique id
	 */
	@Override
	public GridFSDBFile getGridFsFileByUniqueId(final String collectionName, final String uniqueId) {
		// Same lookup as getGridFsFileByQuery, but on the uniqueId kept in the metadata.
		GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), collectionName);
		DBObject queryFS = new BasicDBObject();
		queryFS.put("metadata.uniqueId", uniqueId);
		return gridFS.findOne(queryFS);
	}

	/**
	 * This method is used to remove gridfs file
	 */
	@Override
	public void removeGridFsFile(final ObjectId id, final String collectionName) {
		GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), collectionName);
		// Removing by ObjectId deletes the file document and its chunks in this bucket.
		gridFS.remove(id);
	}

	/**
	 * This method is used to save file group
	 */
	@Override
	public FileGroup saveFileGroup(FileGroup FileGroup) {
		mongoOperations.save(FileGroup);
		return FileGroup;
	}

	/**
	 * This method is used to get the file group
	 */
	@Override
	public FileGroup getFileGroup(String id) {
		// A plain _id lookup, with no isDeleted filter.
		Query query = new Query(Criteria.where("_id").is(id));
		return mongoOperations.findOne(query, FileGroup.class);
	}

	/**
	 * This method is used to get the list and file group
	 */
	@Override
	public List<Folder> getListFileGroup(String id) {
		// The raw collection is read so the numbered subgroup fields can be fetched by name
		// without a mapped class.
		MongoCollection<org.bson.Document> collection = mongoOperations.getCollection("MAIN_FILE_DATA");

		// Find the account's documents that are not deleted
		org.bson.Document filter = new org.bson.Document("userAccountId", id).append("isDeleted", false);

		// Groups records into folders by a key built from their group fields; same-id folders
		// under different keys are merged in the second pass.
		Map<String, Folder> folderMap = new HashMap<>();

		// Execute the query and fetch the documents
		MongoCursor<org.bson.Document> cursor = collection.find(filter).iterator();

		// Process the documents
		while (cursor.hasNext()) {
			org.bson.Document document = cursor.next();

			String groupName = document.getString("groupName");
			String groupId = document.getString("groupId");
			String subGroupName = document.getString("subGroupName");
			String subGroupId = document.getString("subGroupId");

			// Plain string concatenation, so "A", "g1" and "S" give "Ag1S", and a null part
			// becomes the text "null". Records that share a group but have different subGroupName
			// values get separate entries.
			String folderKey = groupName + groupId + subGroupName;

			Folder folder = folderMap.get(folderKey);
			// On the first record for a key, a top folder is built. If the record has a
			// subGroupId, that folder gets one subfolder, and createSubfolders hangs the deeper
			// levels under it from subGroupName_1/subGroupId_1 onward.
			if (folder == null) {
				folder = new Folder();
				folder.setFolderName(groupName);
				folder.setFolderid(groupId);

				if (subGroupId != null && !"".equals(subGroupId)) {

					if (folder.getSubfolders() == null || folder.getSubfolders().isEmpty()) {

						folder.setSubfolders(new ArrayList<>());
					}
					Folder subfolder = new Folder();
					subfolder.setFolderName(subGroupName);
					subfolder.setFolderid(subGroupId);

					createSubfolders(subfolder, document, 1);
					folder.getSubfolders().add(subfolder);
				}

				folderMap.put(folderKey, folder);
			} else {

				// Later records with the same key descend only into the first subfolder, starting
				// at level 1; a folder created without a subfolder gets none added here.
				if (folder.getSubfolders() != null && !folder.getSubfolders().isEmpty()) {

					checkAndAddSubfolders(folder.getSubfolders().get(0), document, 1);
				}

			}

		}

		// Folders sharing a folderid are merged. The first one placed in the list keeps its entry,
		// and later ones only add their subfolders. For example, keys "Ag1S" and "Ag1T" both have
		// folderid "g1" and end up as one folder with two subfolders. HashMap iteration decides
		// which comes first, so the output order is not fixed.
		List<Folder> folders = new ArrayList<>();
		for (Folder folder : folderMap.values()) {
			// Check if a folder with the same folderid already exists in the list
			List<Folder> duplicates = folders.stream()
					.filter(a -> a.getFolderid() != null && a.getFolderid().equals(folder.getFolderid()))
					.collect(Collectors.toList());
			// collect never returns null, so only the isEmpty test decides whether the folder is
			// new.
			if (duplicates == null || duplicates.isEmpty()) {
				folders.add(folder);
			} else {
				// Merge subfolders of duplicate folders
				if (folder.getSubfolders() != null) {
					if (duplicates.get(0).getSubfolders() == null) {
						duplicates.get(0).setSubfolders(new ArrayList<>());
					}
					duplicates.get(0).getSubfolders().addAll(folder.getSubfolders());

				}
			}
		}

		return folders;
	}

	/**
	 * Walks the levels subGroupName_index/subGroupId_index of one record, reusing an existing
	 * child with the same id or adding a new one. It stops at the first level whose id is null or
	 * empty. For example, with subGroupId_1 "x", subGroupId_2 "y" and no subGroupId_3, it makes
	 * sure the path x then y exists under parentFolder.
	 */
	private void checkAndAddSubfolders(Folder parentFolder, org.bson.Document document, int index) {
		String subGroupNameKey = "subGroupName_" + index;
		String subGroupIdKey = "subGroupId_" + index;

		String subGroupName = document.getString(subGroupNameKey);
		String subGroupId = document.getString(subGroupIdKey);

		// When the parent has no children yet, no lookup is needed: the child is created, filled
		// in by recursion and then attached.
		if (parentFolder.getSubfolders() == null || parentFolder.getSubfolders().isEmpty()) {
			if (subGroupId == null || subGroupId.equals("")) {
				return; // Return if `subGroupId` is null or empty
			}
			Folder subfolder = new Folder();
			subfolder.setFolderName(subGroupName);
			subfolder.setFolderid(subGroupId);
			subfolder.setSubfolders(new ArrayList<>());

			checkAndAddSubfolders(subfolder, document, index + 1);

			// The list may be null or an existing empty list; a new list is created only when it
			// is null, so an empty list is reused.
			if (parentFolder.getSubfolders() == null) {
				parentFolder.setSubfolders(new ArrayList<>());
			}
			parentFolder.getSubfolders().add(subfolder);
		} else {
			if (subGroupId == null || subGroupId.equals("")) {
				return;
			}
			// The child is matched by id only, so two records with the same id and different names
			// share one folder, which keeps the first name.
			Folder folder = parentFolder.getSubfolders().stream()
					.filter(a -> a.getFolderid() != null && a.getFolderid().equals(subGroupId)).findFirst()
					.orElse(null);
			if (folder == null) {
				Folder subfolder = new Folder();
				subfolder.setFolderName(subGroupName);
				subfolder.setFolderid(subGroupId);
				subfolder.setSubfolders(new ArrayList<>());

				checkAndAddSubfolders(subfolder, document, index + 1);

				parentFolder.getSubfolders().add(subfolder);
			} else {
				checkAndAddSubfolders(folder, document, index + 1);
			}
		}
	}

	/**
	 * Adds one nested chain from the given level down. Each level needs both a non-empty name and
	 * a non-empty id. It appends without checking for duplicates and is called only for a newly
	 * created subfolder.
	 */
	private void createSubfolders(Folder parentFolder, org.bson.Document document, int index) {
		String subGroupNameKey = "subGroupName_" + index;
		String subGroupIdKey = "subGroupId_" + index;

		String subGroupName = document.getString(subGroupNameKey);
		String subGroupId = document.getString(subGroupIdKey);

		// For example, if subGroupName_1/subGroupId_1 are set and subGroupName_2 is empty, one
		// level is added and the recursion stops at level 2.
		if (subGroupName != null && subGroupId != null && !subGroupName.isEmpty() && !subGroupId.isEmpty()) {
			Folder subfolder = new Folder();
			subfolder.setFolderName(subGroupName);
			subfolder.setFolderid(subGroupId);

			if (parentFolder.getSubfolders() == null) {
				parentFolder.setSubfolders(new ArrayList<>());
			}
			parentFolder.getSubfolders().add(subfolder);

			createSubfolders(subfolder, document, index + 1);
		}
	}

	/**
	 * This method is used to get file group by group name and application
	 */
	@Override
	public FileGroup getFileGroupByGroupNameAndApplication(String applicationId, String groupName) {
		// Both values must match exactly; if several groups match, findOne gives the first.
		Query query = new Query(Criteria.where("applicationId").is(applicationId).and("groupName").is(groupName));
		return mongoOperations.findOne(query, FileGroup.class);
	}

	/**
	 * This method is used to get subfile group by group name and application
	 */
	@Override
	public FileGroup getSubFileGroupByGroupNameAndApplicationAndSubGroupName(String applicationId, String groupName,
			String subGroupName, String subGroupName1, String subGroupName2, String subGroupName3, String subGroupName4,
			String subGroupName5) {
		// Each non-null argument adds an equality test, and a null argument adds no condition at
		// all rather than requiring a missing field. With every argument null the query matches
		// any FileGroup and findOne gives whichever comes first.
		Criteria criteria = new Criteria();

		if (applicationId != null) {
			criteria.and("applicationId").is(applicationId);
		}
		if (groupName != null) {
			criteria.and("groupName").is(groupName);
		}
		if (subGroupName != null) {
			criteria.and("subGroupName").is(subGroupName);
		}
		if (subGroupName1 != null) {
			criteria.and("subGroupName1").is(subGroupName1);
		}
		if (subGroupName2 != null) {
			criteria.and("subGroupName2").is(subGroupName2);
		}
		if (subGroupName3 != null) {
			criteria.and("subGroupName3").is(subGroupName3);
		}
		if (subGroupName4 != null) {
			criteria.and("subGroupName4").is(subGroupName4);
		}
		if (subGroupName5 != null) {
			criteria.and("subGroupName5").is(subGroupName5);
		}

		Query query = new Query(criteria);
		return mongoOperations.findOne(query, FileGroup.class);
	}

	/**
	 * This method is used to save document upload response
	 */
	@Override
	public void saveDocumentUploadResponse(DocumentUploadResponse DocumentUploadResponse) {
		mongoOperations.save(DocumentUploadResponse);
	}

	/**
	 * This method is used to get msg file by query
	 */
	@Override
	public MsgFileData getMsgFileDataByQuery(String collectionName, String documentId) {
		// GridFS file documents are read as mapped entities by adding the ".files" suffix, for
		// example "MSG" becomes "MSG.files"; the match is on the documentId inside metadata.
		Query query = new Query(Criteria.where("metadata.documentId").is(documentId));
		String collectionFile = collectionName + ".files";
		return mongoOperations.findOne(query, MsgFileData.class, collectionFile);
	}

	/**
	 * This method is used to get eml file by query
	 */
	@Override
	public MsgFileData getEmlFileDataByQuery(String collectionName, String documentId) {
		// Unlike the msg lookup, this reads a top-level documentId from the named collection
		// itself.
		Query query = new Query(Criteria.where("documentId").is(documentId));
		return mongoOperations.findOne(query, MsgFileData.class, collectionName);
	}

	/**
	 * This method is used to get msg data by query
	 */
	@Override
	public MsgFileData getmsgDataByQuery(String collectionName, String documentId) {
		Query query = new Query(Criteria.where("documentId").is(documentId));
		return mongoOperations.findOne(query, MsgFileData.class, collectionName);
	}

	/*
	 * This method is retrieve Drawings for file Id
	 */
	@Override
	public List<DocumentDrawingLogs> getDrawingLogs(String documentId) {
		// Gives every log for the document, or an empty list.
		Query query = new Query(Criteria.where("documentId").is(documentId));

		// Add sorting by "modifieldData" field in descending order
		query.with(Sort.by(Sort.Direction.DESC, "modifieldData"));
		return mongoOperations.find(query, DocumentDrawingLogs.class);
	}

	@Override
	public DocumentDrawingLogs getSelectedDrawing(String id) {
		// A plain _id lookup that gives one log entry or null.
		Query query = new Query(Criteria.where("_id").is(id));
		return mongoOperations.findOne(query, DocumentDrawingLogs.class);
	}

	/**
	 * This method is used to get all drawing logs
	 */
	@Override
	public List<DocumentDrawingLogs> getAllDrawingLogs(Integer skip, Integer limit, String sortedColumn,
			String sortedCondition, SearchAuditLogsVo searchAuditLogsVo) {

		// Every search field adds another AND condition to this one Criteria; with no fields it
		// matches every drawing log.
		Criteria criteria = new Criteria();
		if (searchAuditLogsVo.getSearchField() != null) {
			List<SearchField> fieldList = searchAuditLogsVo.getSearchField();

			for (SearchField field : fieldList) {
				String columnName = "", searchValue1 = "", searchValue2 = "", columnType = "", condition = "";
				List<String> options = new ArrayList<>();
				List<String> documentIds = new ArrayList<>();
				// A failure while reading a field is logged and the loop goes on. If it happens
				// before columnType is set, that field adds no condition.
				try {
					if (CommonValidator.isValidateObject(field)) {
						if (CommonValidator.isValidString(field.getColumnName())) {
							// For example, the search "rep" collects the ids of undeleted files
							// whose name contains "rep" in any case; the "like" branch below then
							// matches documentId against those ids.
							if (field.getColumnName().equals("documentName")) {
								columnName = "documentId";
								documentIds = findDocumentIdByDocumentName(field.getSearchValue1());
								searchValue2 = "";
							}
							if (field.getColumnName().equals("userName")) {
								columnName = "userName";
								searchValue1 = field.getSearchValue1();
								searchValue2 = "";
							}
							if (field.getColumnName().equals("description")) {
								// The stored field name is "descrption", so the UI name
								// "description" is mapped to it.
								columnName = "descrption";
								if (CommonValidator.isValidList(field.getFilterOptions())) {
									for (String filterOption : field.getFilterOptions()) {
										options.add(filterOption);
									}
									searchValue2 = "";
								}
							}

							if (field.getColumnName().equals("modifieldData")) {
								columnName = "modifieldData";
								searchValue1 = CommonValidator.isValidString(field.getSearchValue1())
										? field.getSearchValue1()
										: "";
								searchValue2 = CommonValidator.isValidString(field.getSearchValue2())
										? field.getSearchValue2()
										: "";
							}

						} else {
							searchValue1 = field.getSearchValue1();
							searchValue2 = field.getSearchValue2();
						}
						columnType = field.getColumnType();
						condition = field.getCondition();
					}
				} catch (Exception e) {
					log.error("An error occured while getting all drawing logs {}", e.getMessage());
				}

				if (CommonValidator.isValidString(columnType)) {
					switch (columnType) {
					case "String":

							// The documentId and descrption cases are tested before the general
							// "like", so "like" on documentId uses the id list and not a regex;
							// "in" on any other column adds nothing.
							if ("equals".equals(condition)) {
								criteria.and(columnName).is(searchValue1);
							} else if ("like".equals(condition) && "documentId".equals(columnName)) {
								criteria.and(columnName).in(documentIds);
							} else if ("in".equals(condition) && "descrption".equals(columnName)) {
								criteria.and(columnName).in(options);
							} else if ("like".equals(condition)) {
								criteria.and(columnName).regex(containsPattern(searchValue1), "i");
							}
							break;
					case "Integer":

							// Integer.parseInt throws on null or non-numeric text, and this code
							// is outside the try, so the exception reaches the caller.
							int intValue = Integer.parseInt(searchValue1);
							if ("equals".equals(condition)) {
								criteria.and(columnName).is(intValue);
							} else if ("greaterThan".equals(condition)) {
								criteria.and(columnName).gt(intValue);
							} else if ("lessThan".equals(condition)) {
								criteria.and(columnName).lt(intValue);
							}
							break;
						// "equals" becomes the window [start, start plus one day). "between"
						// becomes [start, end plus one day), so the whole end day is included.
						// "greaterThan" and "lessThan" compare against the start value alone.
						case "Date":
							if (CommonValidator.isValidString(searchValue1)
									|| CommonValidator.isValidString(searchValue2)) {
								Date startDate = DateUtilis.changeStringToDate(searchValue1);
								Date endDate = DateUtilis.changeStringToDate(searchValue2);
								if ("equals".equals(condition)) {

									criteria.andOperator(
											Criteria.where(columnName).gte(startDate),
											Criteria.where(columnName).lt(DateUtilis.addDays(startDate, 1)));

								} else if ("greaterThan".equals(condition)) {
									criteria.and(columnName).gt(startDate);
								} else if ("lessThan".equals(condition)) {
									criteria.and(columnName).lt(startDate);
								} else if ("between".equals(condition)) {
									criteria.andOperator(
											Criteria.where(columnName).gte(startDate),
											Criteria.where(columnName).lt(DateUtilis.addDays(endDate, 1)));
								}
							}
							break;
					}
				}

			}
		}

		if (!CommonValidator.isBlank(sortedColumn) && !CommonValidator.isBlank(sortedCondition)) {
			// Only the exact text "desc" sorts descending; "DESC" or any other value sorts
			// ascending.
			Sort.Direction sortDirection = (sortedCondition.equals("desc")) ? Sort.Direction.DESC : Sort.Direction.ASC;
			// The requested column sorts first, and newest modifieldData breaks ties so that pages
			// stay in a stable order.
			Sort sort = Sort.by(Sort.Order.by(sortedColumn).with(sortDirection),
					Sort.Order.by("modifieldData").with(Sort.Direction.DESC));
			// The pipeline runs match, sort, skip, then limit, so the skip counts only matching,
			// sorted logs. allowDiskUse lets the server sort sets larger than its in-memory sort
			// limit. A null skip or limit throws when unboxed.
			Aggregation aggregation = Aggregation.newAggregation(new AggregationOperation[] {
					Aggregation.match(criteria), Aggregation.sort(sort), Aggregation.skip(skip.intValue()),
					Aggregation.limit(limit.intValue()) })
					.withOptions(AggregationOptions.builder().allowDiskUse(true).build());
			// The collection is named explicitly because aggregate does not take it from the class
			// here.
			AggregationResults<DocumentDrawingLogs> results = mongoOperations.aggregate(aggregation,
					"DOCUMENT_DRAWING_LOGS", DocumentDrawingLogs.class);
			return results.getMappedResults();

		} else {

			// Apply sorting by "modifieldData" field in descending order
			Aggregation aggregation = Aggregation.newAggregation(new AggregationOperation[] {
					Aggregation.match(criteria),
					Aggregation.sort(Sort.by(Sort.Direction.DESC, "modifieldData")),
					Aggregation.skip(skip.intValue()), Aggregation.limit(limit.intValue()) })
					.withOptions(AggregationOptions.builder().allowDiskUse(true).build());
			AggregationResults<DocumentDrawingLogs> results = mongoOperations.aggregate(aggregation,
					"DOCUMENT_DRAWING_LOGS", DocumentDrawingLogs.class);
			return results.getMappedResults();
		}
	}

	/**
	 * A null search value throws on trim. getAllDrawingLogs catches this and logs it, and
	 * getAllDrawingLogsCount rethrows it. No matching file gives an empty list, and an "in" test
	 * on an empty list matches no logs.
	 */
	private List<String> findDocumentIdByDocumentName(String searchValue1) {
		Query query = new Query(Criteria.where("fileMetaData.fileName")
				.regex(containsPattern(searchValue1.trim()), "i")
				.and("isDeleted").ne(true));
		List<MainFIleData> mainFiles = mongoOperations.find(query, MainFIleData.class);
		List<String> fileIdList = new ArrayList<>();
		for (MainFIleData mainFile : mainFiles) {
			// Ids are stored in the list as strings so they compare with the documentId values
			// kept in the logs.
			fileIdList.add(mainFile.get_id().toString());
		}
		return fileIdList;
	}

	/**
	 * Pattern.quote makes regex metacharacters match literally, so "a.b" becomes ".*\Qa.b\E.*" and
	 * the dot does not match any character; String.valueOf turns null into the text "null".
	 */
	private static String containsPattern(String value) {
		return ".*" + Pattern.quote(String.valueOf(value)) + ".*";
	}

	/**
	 * Builds the search Criteria for getDrawingLogsByUserName. The column mapping matches
	 * getAllDrawingLogs, but the conditions are added by handleSwitchCaseForCriteriaBuild.
	 */
	private Criteria iterateSearchFieldList(List<SearchField> fieldList) {
		Criteria criteria = new Criteria();

		for (SearchField field : fieldList) {
			String columnName = "", searchValue1 = "", searchValue2 = "", columnType = "", condition = "";
			List<String> options = new ArrayList<>();
			List<String> documentIds = new ArrayList<>();
			try {
				if (CommonValidator.isValidateObject(field)) {
					if (CommonValidator.isValidString(field.getColumnName())) {
						if (field.getColumnName().equals("documentName")) {
							columnName = "documentId";
							documentIds = findDocumentIdByDocumentName(field.getSearchValue1());
							searchValue2 = "";
						}
						if (field.getColumnName().equals("userName")
								&& CommonValidator.isValidString(field.getColumnName())) {
							columnName = "userName";
							searchValue1 = field.getSearchValue1();
							searchValue2 = "";
						}
						if (field.getColumnName().equals("description")
								&& CommonValidator.isValidString(field.getColumnName())) {
							columnName = "descrption";
							if (CommonValidator.isValidList(field.getFilterOptions())) {
								for (String filterOption : field.getFilterOptions()) {
									options.add(filterOption);
								}
								searchValue2 = "";
							}
						}
					}
					// This test runs even when the column name is blank. A null column name throws
					// here, and the catch below logs it.
					if (field.getColumnName().equals("modifieldData")) {
						columnName = "modifieldData";
						searchValue1 = CommonValidator.isValidString(field.getSearchValue1()) ? field.getSearchValue1()
								: "";
						searchValue2 = CommonValidator.isValidString(field.getSearchValue2()) ? field.getSearchValue2()
								: "";
					} else {
						searchValue1 = field.getSearchValue1();
						searchValue2 = field.getSearchValue2();
					}
					columnType = field.getColumnType();
					condition = field.getCondition();
				}
			} catch (Exception e) {
				log.error("An error occurred while iterating the search field list: {}", e.getMessage());
			}

			// Called for every field, even after a caught failure. An empty columnType matches no
			// case, but a null columnType in the field throws out of this method.
			handleSwitchCaseForCriteriaBuild(columnType, criteria, columnName, condition, searchValue1, searchValue2,
					documentIds);

		}
		return criteria;
	}

	/**
	 * Mutates and returns the given Criteria. It gets no option list, so for strings only "equals"
	 * and "like" add conditions.
	 */
	private Criteria handleSwitchCaseForCriteriaBuild(String columnType, Criteria criteria, String columnName,
			String condition, String searchValue1, String searchValue2, List<String> documentIds) {
		switch (columnType) {
		case "String":
			if ("equals".equals(condition)) {
				criteria.and(columnName).is(searchValue1);
			} else if ("like".equals(condition)) {
				if ("documentId".equals(columnName)) {
					criteria.and(columnName).in(documentIds);
				} else {
					criteria.and(columnName).regex(containsPattern(searchValue1), "i");
				}
			}
			break;
		case "Integer":
			int intValue = Integer.parseInt(searchValue1);
			if ("equals".equals(condition)) {
				criteria.and(columnName).is(intValue);
			} else if ("greaterThan".equals(condition)) {
				criteria.and(columnName).gt(intValue);
			} else if ("lessThan".equals(condition)) {
				criteria.and(columnName).lt(intValue);
			}
			break;
		case "Date":
			if (CommonValidator.isValidString(searchValue1) || CommonValidator.isValidString(searchValue2)) {
				Date startDate = DateUtilis.changeStringToDate(searchValue1);

				Date endDate = DateUtilis.changeStringToDate(searchValue2);

				// "equals" covers one day, from start up to start plus one day.
				if ("equals".equals(condition)) {
					startDate = DateUtilis.changeStringToDate(searchValue1);
					endDate = DateUtilis.addDays(startDate, 1);

					criteria.andOperator(
							Criteria.where(columnName).gte(startDate),
							Criteria.where(columnName).lt(endDate));

				} else if ("between".equals(condition)) {
					startDate = DateUtilis.changeStringToDate(searchValue1);
					endDate = DateUtilis.changeStringToDate(searchValue2);
					endDate = DateUtilis.addDays(endDate, 1);
					criteria.andOperator(
							Criteria.where(columnName).gte(startDate),
							Criteria.where(columnName).lt(endDate));

				} else if ("greaterThan".equals(condition)) {
					criteria.and(columnName).gt(startDate);
				} else if ("lessThan".equals(condition)) {
					criteria.and(columnName).lt(startDate);
				}
			}

			break;
		}
		return criteria;
	}

	/**
	 * This method is used to get all drawing logs by username
	 */
	@Override
	public List<DocumentDrawingLogs> getDrawingLogsByUserName(String userName, Integer skip, Integer limit,
			String sortedColumn, String sortedCondition, SearchAuditLogsVo searchAuditLogsVo) {
		// With no search fields the criteria stays empty and only the user filter applies.
		Criteria criteria = new Criteria();

		if (searchAuditLogsVo.getSearchField() != null) {
			List<SearchField> fieldList = searchAuditLogsVo.getSearchField();
			criteria = iterateSearchFieldList(fieldList);
		}
		String constantName = "userName";

		if (!CommonValidator.isBlank(sortedColumn) && !CommonValidator.isBlank(sortedCondition)) {
			Sort.Direction sortDirection = (sortedCondition.equals("desc")) ? Sort.Direction.DESC : Sort.Direction.ASC;
			Sort sort = Sort.by(Sort.Order.by(sortedColumn).with(sortDirection),
					Sort.Order.by("modifieldData").with(Sort.Direction.DESC));
			// The search criteria and the user equality are joined under one $and, so a search
			// field named userName cannot widen the result past this user.
			Query query = new Query(new Criteria().andOperator(criteria, Criteria.where(constantName).is(userName))).with(sort)
					.skip(skip.intValue()).limit(limit);
			return mongoOperations.find(query, DocumentDrawingLogs.class);
		}
		// Same query as above, sorted by newest modifieldData alone.
		Query query = new Query(new Criteria().andOperator(criteria, Criteria.where(constantName).is(userName)))
				.with(Sort.by(Sort.Direction.DESC, "modifieldData"))
				.skip(skip.intValue())
				.limit(limit);
		return mongoOperations.find(query, DocumentDrawingLogs.class);
	}

	/**
	 * This method is used to get count of all drawing logs
	 */
	@Override
	public Integer getAllDrawingLogsCount(int skip, int limit, String sortedColumn, String sortedCondition,
			SearchAuditLogsVo searchAuditLogsVo) {

		// Applies the same column mapping as getAllDrawingLogs, so counts line up with the pages
		// it returns. Here, though, any failure, including a bad integer, is rethrown as
		// IllegalArgumentException.
		Criteria criteria = new Criteria();

		if (searchAuditLogsVo.getSearchField() != null) {
			List<SearchField> fieldList = searchAuditLogsVo.getSearchField();

			for (SearchField field : fieldList) {
				String columnName = "", searchValue1 = "", searchValue2 = "";
				List<String> options = new ArrayList<>();

				List<String> documentIds = new ArrayList<>();
				try {
					if (CommonValidator.isValidateObject(field)) {
					if (CommonValidator.isValidString(field.getColumnName())) {
						if (field.getColumnName().equals("documentName")) {
							columnName = "documentId";
							documentIds = findDocumentIdByDocumentName(field.getSearchValue1());
							searchValue2 = "";
							}
						if (field.getColumnName().equals("userName")) {
							columnName = "userName";
							searchValue1 = field.getSearchValue1();
							searchValue2 = "";
						}
						if (field.getColumnName().equals("description")) {
							columnName = "descrption";
							if (CommonValidator.isValidList(field.getFilterOptions())) {
								for (String filterOption : field.getFilterOptions()) {
									options.add(filterOption);
								}
								searchValue2 = "";
							}
						}

						if (field.getColumnName().equals("modifieldData")) {
							columnName = "modifieldData";
							searchValue1 = CommonValidator.isValidString(field.getSearchValue1())
									? field.getSearchValue1()
									: "";
							searchValue2 = CommonValidator.isValidString(field.getSearchValue2())
									? field.getSearchValue2()
									: "";
						}

					} else if (CommonValidator.isValidString(field.getSearchValue1())
							|| CommonValidator.isValidString(field.getSearchValue2())) {
						searchValue1 = field.getSearchValue1().trim();
						searchValue2 = field.getSearchValue2();
					}

					String columnType = field.getColumnType();
					String condition = field.getCondition();

					// Unlike getAllDrawingLogs, the type switch is inside the try, so its failures
					// are rethrown too.
					if (CommonValidator.isValidString(columnType)) {
						switch (columnType) {
						case "String":
								if ("equals".equals(condition)) {
									criteria.and(columnName).is(searchValue1);
								} else if ("like".equals(condition) && "documentId".equals(columnName)) {
									criteria.and(columnName).in(documentIds);
								} else if ("in".equals(condition) && "descrption".equals(columnName)) {
									criteria.and(columnName).in(options);
								} else if ("like".equals(condition)) {
									criteria.and(columnName).regex(containsPattern(searchValue1), "i");
								}
								break;
						case "Integer":
								int intValue = Integer.parseInt(searchValue1);
								if ("equals".equals(condition)) {
									criteria.and(columnName).is(intValue);
								} else if ("greaterThan".equals(condition)) {
									criteria.and(columnName).gt(intValue);
								} else if ("lessThan".equals(condition)) {
									criteria.and(columnName).lt(intValue);
								}
								break;
							case "Date":
								if (CommonValidator.isValidString(searchValue1)
										|| CommonValidator.isValidString(searchValue2)) {
									Date startDate = DateUtilis.changeStringToDate(searchValue1);

									Date endDate = DateUtilis.changeStringToDate(searchValue2);
									if ("equals".equals(condition)) {

										criteria.andOperator(
												Criteria.where(columnName).gte(startDate),
												Criteria.where(columnName).lt(DateUtilis.addDays(startDate, 1)));

									} else if ("greaterThan".equals(condition)) {
										criteria.and(columnName).gt(startDate);
									} else if ("lessThan".equals(condition)) {
										criteria.and(columnName).lt(startDate);
									} else if ("between".equals(condition)) {
										criteria.andOperator(
												Criteria.where(columnName).gte(startDate),
												Criteria.where(columnName).lt(DateUtilis.addDays(endDate, 1)));
									}
								}
								break;
						}
					}
				}
				} catch (Exception e) {

					log.error("An Error Occurred while getting all drawing count :{}", e.getMessage());
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}

		if (!CommonValidator.isBlank(sortedColumn) && !CommonValidator.isBlank(sortedCondition)) {
			Sort.Direction sortDirection = (sortedCondition.equals("desc")) ? Sort.Direction.DESC : Sort.Direction.ASC;
			Sort sort = Sort.by(Sort.Order.by(sortedColumn).with(sortDirection),
					Sort.Order.by("modifieldData").with(Sort.Direction.DESC));
			Query query = new Query(criteria).with(sort);
			// count gives a long, which is narrowed to int by the cast.
			return (int) mongoOperations.count(query, DocumentDrawingLogs.class);

		} else {
			Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "modifieldData"));
			log.info("count-----------------> {}", query);
			return (int) mongoOperations.count(query, DocumentDrawingLogs.class);
		}
	}

	/**
	 * This method is used to get count of all drawing logs by username
	 */
	@Override
	public Integer getDrawingLogsByUserNameCount(String userName, int skip, int limit, String sortedColumn,
			String sortedCondition, SearchAuditLogsVo searchAuditLogsVo) {
		// Maps fields more simply: documentName becomes documentId, description becomes
		// descrption, and any other column name is used as given. There is no try, so every
		// exception reaches the caller.
		Criteria criteria = new Criteria();

		if (searchAuditLogsVo.getSearchField() != null) {
			List<SearchField> fieldList = searchAuditLogsVo.getSearchField();

			for (SearchField field : fieldList) {
				String columnName = "", searchValue1 = "", searchValue2 = "";
				List<String> documentIds = new ArrayList<>();

				if (field != null) {
					if (field.getColumnName() != null
							&& field.getColumnName().equals("documentName")) {
						columnName = "documentId";
						documentIds = findDocumentIdByDocumentName(field.getSearchValue1());
						searchValue2 = "";
					} else {
						// A null column name stays null here, and any column other than
						// documentName takes the raw search values.
						columnName = "description".equals(field.getColumnName()) ? "descrption" : field.getColumnName();
						searchValue1 = field.getSearchValue1();
						searchValue2 = field.getSearchValue2();
					}

					String columnType = field.getColumnType();
					String condition = field.getCondition();

					// A null columnType throws here, because a switch on a null String throws.
					switch (columnType) {
					case "String":

						if ("equals".equals(condition)) {
							criteria.and(columnName).is(searchValue1);
						} else if ("like".equals(condition)) {
							if ("documentId".equals(columnName)) {
								criteria.and(columnName).in(documentIds);
							} else {
								criteria.and(columnName).regex(containsPattern(searchValue1), "i");
							}
						}
						break;
					case "Integer":

						int intValue = Integer.parseInt(searchValue1);
						if ("equals".equals(condition)) {
							criteria.and(columnName).is(intValue);
						} else if ("greaterThan".equals(condition)) {
							criteria.and(columnName).gt(intValue);
						} else if ("lessThan".equals(condition)) {
							criteria.and(columnName).lt(intValue);
						}
						break;
					case "Date":
						// The date values are parsed without first checking that they are
						// non-empty.
						Date startDate = DateUtilis.changeStringToDate(searchValue1);
						Date endDate = DateUtilis.changeStringToDate(searchValue2);
						if ("equals".equals(condition)) {
							// gte and lt chained on one key produce a single range document, for
							// example {col: {$gte: start, $lt: start plus one day}}, so no $and is
							// needed.
							criteria.and(columnName).gte(startDate).lt(DateUtilis.addDays(startDate, 1));
						} else if ("greaterThan".equals(condition)) {
							criteria.and(columnName).gt(startDate);
						} else if ("lessThan".equals(condition)) {
							criteria.and(columnName).lt(startDate);
						} else if ("between".equals(condition)) {
							criteria.andOperator(
									Criteria.where(columnName).gte(startDate),
									Criteria.where(columnName).lt(DateUtilis.addDays(endDate, 1)));
						}
						break;
					}
				}

			}
		}
		String constantName = "userName";
		if (!CommonValidator.isBlank(sortedColumn) && !CommonValidator.isBlank(sortedCondition)) {
			Sort.Direction sortDirection = (sortedCondition.equals("desc")) ? Sort.Direction.DESC : Sort.Direction.ASC;
			Sort sort = Sort.by(Sort.Order.by(sortedColumn).with(sortDirection),
					Sort.Order.by("modifieldData").with(Sort.Direction.DESC));
			// The user filter is joined under $and in the same way as in getDrawingLogsByUserName,
			// so the count matches that method's pages.
			Query query = new Query(new Criteria().andOperator(criteria, Criteria.where(constantName).is(userName))).with(sort);
			return (int) mongoOperations.count(query, DocumentDrawingLogs.class);
		} else {
			Query query = new Query(new Criteria().andOperator(criteria, Criteria.where(constantName).is(userName)))
					.with(Sort.by(Sort.Direction.DESC, "modifieldData"));
			return (int) mongoOperations.count(query, DocumentDrawingLogs.class);
		}
	}

	/**
	 * This method is used to replace a gridfs file
	 */
	@Override
	public void updateGridFsFile(InputStream inputStream, DBObject metaData, String fileName, String contentType,
			String collectionName) throws DVException {
		// Prepares the replacement file the same way as saveGridFsFile, encrypting and then
		// compressing.
		try {
			byte[] encryptedFile = crypto.encrypt(IOUtils.toByteArray(inputStream));
			byte[] compressedFile = fileCompressAndDecompress.compress(encryptedFile);

			GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), collectionName);
			GridFSInputFile gridFSInputFile = gridFS.createFile(compressedFile);
			gridFSInputFile.setMetaData(metaData);
			gridFSInputFile.setChunkSize(Constants.GRIDFS_FILE_CHUNK_SIZE);
			gridFSInputFile.setFilename(fileName);
			gridFSInputFile.setContentType(contentType);

			// Remove existing file
			DBObject query = BasicDBObjectBuilder.start()
					.add("filename", fileName)
					.add("metadata", metaData)
					.get();
			// Removal happens before the new chunks are written, so if saveChunks or save fails
			// after this point, neither the old nor the new content is stored.
			gridFS.remove(query);

			gridFSInputFile.saveChunks();
			gridFSInputFile.save();
		} catch (Exception e1) {
			log.error("Error while saveGridFsFile: ", e1);
			throw new DVException(ErrorCodes.ERROR_WHILE_UPLOAD_FILE);
		}
	}

	/**
	 * This method is used to get all fields
	 */
	@Override
	public List<FieldType> getAllFields() {
		// isDeleted missing or null counts as not deleted, as in getMainFileDataById.
		Query query = new Query(Criteria.where("isDeleted").ne(true));
		return mongoOperations.find(query, FieldType.class);
	}
}
