package com.brivoTra.fileExplorer;

import com.brivoTra.models.FIleExplorerDetailsVo;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MainFileOcrPages;
import com.brivoTra.models.Users;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The Class FileExplorerDaoImpl.
 */
@Repository
public class FileExplorerDaoImpl implements IFileExplorerDao {

	/** The mongo operations. */
	@Autowired
	private MongoOperations mongoOperations;

	/** The Constant MATCH. */
	private static final String MATCH = "$match";

	/** The Constant GROUP. */
	private static final String GROUP = "$group";

	/** The Constant COLLECTION_NAME. */
	private static final String COLLECTION_NAME = "MAIN_FILE_DATA";

	/**
	 * Gets the file explorer details.
	 *
	 * @param filterVos    the filter vos
	 * @param appFilter    the app filter
	 * @param documentLock the document lock
	 * @return the file explorer details
	 */
	@Override
	public List<FIleExplorerDetailsVo> getFileExplorerDetails(List<FilterVO> filterVos, FilterVO appFilter,
			boolean documentLock) {
		List<AggregationOperation> aggregations = buildQuery(filterVos, appFilter, documentLock);
		Aggregation aggregation = Aggregation.newAggregation(aggregations);
		AggregationResults<FIleExplorerDetailsVo> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				FIleExplorerDetailsVo.class);
		return result.getMappedResults();
	}

	/**
	 * Gets the users.
	 *
	 * @return the users
	 */
	@Override
	public List<Users> getUsers() {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(true));
		return mongoOperations.find(query, Users.class);
	}

	/**
	 * Gets the documents by group id.
	 *
	 * @param groupId the group id
	 * @return the documents by group id
	 */
	@Override
	public List<MainFIleData> getDocumentsByGroupId(String groupId) {
		Query query = new Query(Criteria.where("groupId").is(groupId).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by file id.
	 *
	 * @param fileId the file id
	 * @return the document by file id
	 */
	@Override
	public MainFIleData getDocumentByFileId(String fileId) {
		Query query = new Query(Criteria.where("_id").is(fileId).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id.
	 *
	 * @param subGroupId the sub group id
	 * @param key        the key
	 * @return the document by sub group id
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId(String subGroupId, String key) {
		if (key.equals("GROUP")) {
			Query query = new Query(Criteria.where("groupId").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		} else if (key.equals("SUB_GROUP")) {
			Query query = new Query(Criteria.where("subGroupId").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		} else if (key.equals("SUB_GROUP_1")) {
			Query query = new Query(Criteria.where("subGroupId_1").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		} else if (key.equals("SUB_GROUP_2")) {
			Query query = new Query(Criteria.where("subGroupId_2").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		} else if (key.equals("SUB_GROUP_3")) {
			Query query = new Query(Criteria.where("subGroupId_3").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		} else if (key.equals("SUB_GROUP_4")) {
			Query query = new Query(Criteria.where("subGroupId_4").is(subGroupId).and("isDeleted").ne(true));
			return mongoOperations.find(query, MainFIleData.class);
		}
		return Collections.emptyList();
	}

	/**
	 * Gets the document by sub group id.
	 *
	 * @param subGrupId the sub grup id
	 * @return the document by sub group id
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId(String subGrupId) {
		Query query = new Query(Criteria.where("subGroupId").is(subGrupId).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id 1.
	 *
	 * @param subGroupId1 the sub group id 1
	 * @return the document by sub group id 1
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId1(String subGroupId1) {
		Query query = new Query(Criteria.where("subGroupId_1").is(subGroupId1).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id 2.
	 *
	 * @param subGroupId2 the sub group id 2
	 * @return the document by sub group id 2
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId2(String subGroupId2) {
		Query query = new Query(Criteria.where("subGroupId_2").is(subGroupId2).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id 3.
	 *
	 * @param subGroupId3 the sub group id 3
	 * @return the document by sub group id 3
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId3(String subGroupId3) {
		Query query = new Query(Criteria.where("subGroupId_3").is(subGroupId3).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id 4.
	 *
	 * @param subGroupId4 the sub group id 4
	 * @return the document by sub group id 4
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId4(String subGroupId4) {
		Query query = new Query(Criteria.where("subGroupId_4").is(subGroupId4).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group id 5.
	 *
	 * @param subGroupId5 the sub group id 5
	 * @return the document by sub group id 5
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroupId5(String subGroupId5) {
		Query query = new Query(Criteria.where("subGroupId_5").is(subGroupId5).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by sub group.
	 *
	 * @param subGroupId   the sub group id
	 * @param subGroupName the sub group name
	 * @return the document by sub group
	 */
	@Override
	public List<MainFIleData> getDocumentBySubGroup(String subGroupId, String subGroupName) {
		Query query = new Query(Criteria.where(subGroupName).is(subGroupId).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the document by user account id.
	 *
	 * @param userAccountId the user account id
	 * @return the document by user account id
	 */
	@Override
	public List<MainFIleData> getDocumentByUserAccountId(String userAccountId) {
		Query query = new Query(Criteria.where("userAccountId").is(userAccountId).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}

	/**
	 * Gets the file group by id.
	 *
	 * @param fileGroupId the file group id
	 * @return the file group by id
	 */
	@Override
	public FileGroup getFileGroupById(String fileGroupId) {
		Query query = new Query(Criteria.where("_id").is(fileGroupId));
		return mongoOperations.findOne(query, FileGroup.class);

	}

	/**
	 * Save file group.
	 *
	 * @param fileGroup the file group
	 */
	@Override
	public void saveFileGroup(FileGroup fileGroup) {
		mongoOperations.save(fileGroup);
	}

	/**
	 * Save lockor un lock file.
	 *
	 * @param mainFIleData the main F ile data
	 * @return the main F ile data
	 */
	@Override
	public MainFIleData saveLockorUnLockFile(MainFIleData mainFIleData) {
		mongoOperations.save(mainFIleData);
		return mainFIleData;
	}

	/**
	 * Delete document.
	 *
	 * @param data the data
	 */
	@Override
	public void deleteDocument(MainFIleData data) {
		mongoOperations.save(data);
	}

	/**
	 * Builds the query.
	 *
	 * @param filterVos    the filter vos
	 * @param appFilter    the app filter
	 * @param documentLock the document lock
	 * @return the list
	 */
	private List<AggregationOperation> buildQuery(List<FilterVO> filterVos, FilterVO appFilter, boolean documentLock) {
		List<Document> matchList = new ArrayList<>();
		for (FilterVO vo : filterVos) {
			if (vo.getFilterType().equalsIgnoreCase("EQUALS")) {
				if (vo.getFieldName().equalsIgnoreCase("fileMetaData.fileName")) {
					Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValueAsString()));
					matchList.add(document);
					continue;
				}
				if (vo.getValueAsNumber() != null) {
					Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValueAsNumber()));
					matchList.add(document);
				} else if (vo.getValue5()) {
					Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValue5()));
					matchList.add(document);
				} else {
					Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValueAsString()));
					matchList.add(document);
				}
			} else if (vo.getFilterType().equalsIgnoreCase("LIKE")) {
				if (vo.getValueAsNumber() != null) {
					Document document = new Document(vo.getFieldName(),
							new Document("$regex", Pattern.quote(BigDecimal.valueOf(vo.getValueAsNumber()).stripTrailingZeros().toPlainString())));
					matchList.add(document);
				} else {
					String searchText = vo.getValueAsString();
					Document document = new Document(vo.getFieldName(),
							new Document("$regex", searchText == null ? null : Pattern.quote(searchText))
									.append("$options", "i"));
					matchList.add(document);
				}
			} else if (vo.getFilterType().equalsIgnoreCase("BETWEEN")) {
				if (vo.getFieldName().equalsIgnoreCase("fileMetaData.uploadedDate")) {
					Date toDate = vo.getValue2();
					toDate.setHours(23);
					toDate.setMinutes(59);
					toDate.setSeconds(59);
					Document documentGT = new Document(vo.getFieldName(), new Document("$gte", vo.getValue1()));
					Document documentLT = new Document(vo.getFieldName(), new Document("$lte", toDate));
					matchList.add(documentGT);
					matchList.add(documentLT);
				} else {
					Double from = vo.getValue3() * 1024;
					Double to = vo.getValue4() * 1024;
					Document documentGT = new Document(vo.getFieldName(), new Document("$gte", from));
					Document documentLT = new Document(vo.getFieldName(), new Document("$lte", to));
					matchList.add(documentGT);
					matchList.add(documentLT);
				}
			} else if (vo.getFilterType().equalsIgnoreCase("IN")) {
				Document inCondition = new Document(vo.getFieldName(), new Document("$in", vo.getValues()));
				Document nullCondition = new Document(vo.getFieldName(), new Document("$eq", null));
				Document document = new Document("$or", Arrays.asList(inCondition, nullCondition));
				matchList.add(document);
			}
		}

		List<Document> matchListWithIsDeleted = new ArrayList<>();
		Document deleteCheck = new Document("isDeleted", new Document("$eq", false));

		if (!documentLock) {
			Document lock = new Document("isLocked", new Document("$eq", false));
			matchListWithIsDeleted.add(lock);
		}

		Document appFilter1 = new Document(appFilter.getFieldName(), new Document("$in", appFilter.getValues()));

		matchListWithIsDeleted.add(deleteCheck);

		if (matchList != null && matchList.size() > 0) {
			Document match = new Document("$and", matchList);
			matchListWithIsDeleted.add(match);
		}

		matchListWithIsDeleted.add(appFilter1);

		Document finalMatch = new Document("$and", matchListWithIsDeleted);
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, finalMatch));
		String groupQuery1 = "{_id : {application:\"$userAccountId\",group:\"$groupId\"}\n"
				+ ",data:{ $push: \"$$ROOT\" }}";
		Document group1 = Document.parse(groupQuery1);

		AggregationOperation groupAggregation = new CustomAggregationOperation(new Document(GROUP, group1));
		List<AggregationOperation> aggregationOperationsList = new ArrayList<>();

		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(groupAggregation);
		return aggregationOperationsList;
	}

	/**
	 * Gets the count aggregation operation.
	 *
	 * @return the count aggregation operation
	 */
	public AggregationOperation getCountAggregationOperation() {
		return new CustomAggregationOperation(new Document("$count", "count"));
	}

	/**
	 * Gets the page count.
	 *
	 * @param documentId the document id
	 * @return the page count
	 */
	@Override
	public Integer getPageCount(String documentId) {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("documentId").is(documentId));
		return mongoOperations.find(query, MainFileOcrPages.class).size();
	}

	/**
	 * Gets the signed files list.
	 *
	 * @return the signed files list
	 */
	@Override
	public List<MainFIleData> getSignedFilesList() {
		Query query = new Query();
		query.addCriteria(new Criteria().andOperator(Criteria.where("isDeleted").is(false), new Criteria()
				.orOperator(Criteria.where("groupName").is("Signed"), Criteria.where("subGroupName").is("Signed"),
						Criteria.where("subGroupName_1").is("Signed"), Criteria.where("subGroupName_2").is("Signed"),
						Criteria.where("subGroupName_3").is("Signed"), Criteria.where("subGroupName_4").is("Signed"),
						Criteria.where("subGroupName_5").is("Signed"))

		));
		return mongoOperations.find(query, MainFIleData.class);
	}

}
