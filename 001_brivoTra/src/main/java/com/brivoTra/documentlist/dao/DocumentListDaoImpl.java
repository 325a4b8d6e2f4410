/*
 * Queries and updates file records in MongoDB through Spring's MongoOperations: filtered listing
 * and counting, OCR text search, lookups by id, version, link, template or owner, saves, and moves
 * to the disposable state. The list and count methods build the same pipeline, beginning with
 * buildQuery's single $match and an optional $or match on document ids or file name; the count
 * adds a $count stage, and the list adds sort, skip and limit stages. Caller text used in regex
 * matches passes through literal, and buildQuery drops filter field names that start with "$".
 */
package com.brivoTra.documentlist.dao;

import com.brivoTra.fileExplorer.CustomAggregationOperation;
import com.brivoTra.models.ArchiveDetails;
import com.brivoTra.models.CountResult;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MainFileOcrPages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.LimitOperation;
import org.springframework.data.mongodb.core.aggregation.SkipOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Each public method builds its own query or pipeline and keeps no state between calls; the
 * injected MongoOperations is the only dependency.
 */
@Repository
public class DocumentListDaoImpl {

	private static final Logger log = LoggerFactory.getLogger(DocumentListDaoImpl.class);
	private static final String ELEM_MATCH = "$elemMatch";
	private static final String MAINFILEDATA = "mainfiledata";

	@Autowired
	private MongoOperations mongoOperations;
	
	private static final String MATCH = "$match";

	private static final String REGEX = "$regex";

	/**
	 * MainFIleData records are aggregated from this collection by name; the Query-based finders
	 * instead resolve the collection from the MainFIleData class mapping.
	 */
	private static final String COLLECTION_NAME = "MAIN_FILE_DATA";
	
	private static final String COLLECTION_NAME_OCR	= "MAIN_FILE_OCR_PAGES";		

	/**
	 * Pattern.quote wraps the text in \Q...\E, so "a.b" matches a literal dot instead of any
	 * character; the pattern is unanchored, so it still matches as a substring anywhere in the
	 * field, and null stays null.
	 */
	private static String literal(String value) {
		return value == null ? null : Pattern.quote(value);
	}

	/**
	 * A key starting with "$" would be read by MongoDB as an operator rather than a field path, so
	 * buildQuery uses this test to skip such filters.
	 */
	private static boolean isOperatorName(String name) {
		return name != null && name.startsWith("$");
	}

	/**
	 * Counts the records that getFileList would return for the same filters, without sorting or
	 * paging; returns 0 when nothing matches.
	 */
	public long getFileListCount(List<FilterVO> filterVos, List<String> docIds, String fileName) {

		List<AggregationOperation> aggregations = buildQuery(filterVos);

		List<Document> matchList = new ArrayList<>();

		// The extra $or stage is added only if ids or a non-empty name are given; otherwise the
		// buildQuery match alone decides.
		if ((docIds != null && !docIds.isEmpty()) || (fileName != null && !("".equals(fileName)))) {
			if (docIds != null && !docIds.isEmpty()) {
				Document document = new Document("_id", new Document("$in", docIds));
				
				matchList.add(document);
				
				// Matches a record through any element of its mainfiledata array as well as
				// through its own _id, so docIds ["a"] finds a record whose _id is "a" or that
				// holds an embedded entry with _id "a".
				Document query = new Document(MAINFILEDATA,
						new Document(ELEM_MATCH, new Document("_id", new Document("$in", docIds))));

				matchList.add(query);
				
			}

			if (fileName != null && !("".equals(fileName))) {
				
				Document fileNamedocument = new Document("fileMetaData.fileName", new Document(REGEX, literal(fileName)));
				
				matchList.add(fileNamedocument);
				
				Document filenamequery = new Document(MAINFILEDATA, new Document(ELEM_MATCH,
						new Document("fileMetaData.fileName", new Document(REGEX, literal(fileName)))));

				matchList.add(filenamequery);
				
			}

			// With both ids and a name, the $or holds four alternatives and a record needs to
			// satisfy only one of them.
			Document match = new Document("$or", matchList);
			
			AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));
			
			aggregations.add(matchAggregation);

		}

		// $count emits no document when the input is empty, so getUniqueMappedResult returns null
		// and the method falls back to 0.
		aggregations.add(Aggregation.count().as("count"));

		Aggregation aggregation = Aggregation.newAggregation(aggregations);

		AggregationResults<CountResult> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				CountResult.class);

		CountResult uniqueMappedResult = result.getUniqueMappedResult();

		return uniqueMappedResult != null ? uniqueMappedResult.getCount() : 0;

	}

	/**
	 * Returns one page of records: buildQuery's match, the optional id/name $or match, sort
	 * stages, then skip and limit.
	 */
	public List<MainFIleData> getFileList(List<FilterVO> filterVos, Integer skipVal, Integer limitVal,
			List<String> docIds, String fileName) {

		List<AggregationOperation> aggregations = buildQuery(filterVos);

		List<Document> matchList = new ArrayList<>();

		if ((docIds != null && !docIds.isEmpty()) || (fileName != null && !("".equals(fileName)))) {
			if (docIds != null && !docIds.isEmpty()) {
				
				Document document = new Document("_id", new Document("$in", docIds));
				
				matchList.add(document);
				
				Document query = new Document(MAINFILEDATA,
						new Document(ELEM_MATCH, new Document("_id", new Document("$in", docIds))));

				matchList.add(query);
			}

			if (fileName != null && !("".equals(fileName))) {
				
				Document fileNamedocument = new Document("fileMetaData.fileName", new Document(REGEX, literal(fileName)));
				
				matchList.add(fileNamedocument);
				
				Document filenamequery = new Document(MAINFILEDATA, new Document(ELEM_MATCH,
						new Document("fileMetaData.fileName", new Document(REGEX, literal(fileName)))));
				
				matchList.add(filenamequery);
			}

			Document match = new Document("$or", matchList);
			
			AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));
			
			aggregations.add(matchAggregation);

		}

		// Stays true only when no filter has type "sort" (case-sensitive here), which selects the
		// default newest-_id-first order.
		boolean _idSort = true;

		// Each sort filter adds its own $sort stage in list order; any valueType other than "asc"
		// sorts descending. buildQuery also adds an $exists condition for a sort filter's field,
		// so records lacking that field are left out.
		for (FilterVO filterVO : filterVos) {
			if (filterVO != null && filterVO.getFilterType().equals("sort")) {
				List<String> filterVoList = new ArrayList<>();
				filterVoList.add(filterVO.getFieldName());
				if (filterVO.getValueType().equals("asc")) {
					Sort sort = Sort.by(Sort.Direction.ASC, filterVoList.toArray(new String[0]));
					SortOperation sortOperation = new SortOperation(sort);
					aggregations.add(sortOperation);
				} else {
					Sort sort = Sort.by(Sort.Direction.DESC, filterVoList.toArray(new String[0]));
					SortOperation sortOperation = new SortOperation(sort);
					aggregations.add(sortOperation);
				}
				_idSort = false;
			}

		}

		if (_idSort) {
			Sort orderbyIdDesc = Sort.by(new Sort.Order[] { Sort.Order.desc("_id") });
			SortOperation sort = new SortOperation(orderbyIdDesc);
			aggregations.add(sort);
		}

		// Paging applies only when both values are given, and after sorting, so skip 20 with limit
		// 10 returns items 21 to 30 of the sorted order.
		if (skipVal != null && limitVal != null) {

			long sk = skipVal.intValue();
			long li = limitVal.intValue();

			SkipOperation skip = new SkipOperation(sk);
			
			LimitOperation limit = new LimitOperation(li);
			
			aggregations.add(skip);
			
			aggregations.add(limit);			
		}

		Aggregation aggregation = Aggregation.newAggregation(aggregations);

		AggregationResults<MainFIleData> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				MainFIleData.class);
		
		return result.getMappedResults();

	}

	/**
	 * Finds OCR page records whose text contains searchValue; an empty or null value adds no match
	 * stage.
	 */
	public List<MainFileOcrPages> getListOfDocWithPages(String searchValue) {
		List<AggregationOperation> aggregations = new ArrayList<>();
		if (searchValue != null && !("".equals(searchValue))) {
			
			aggregations.add(commonSearch(searchValue));
		}
		
		Aggregation aggregation = Aggregation.newAggregation(aggregations);
		AggregationResults<MainFileOcrPages> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME_OCR,
				MainFileOcrPages.class);
		return result.getMappedResults();
	}
	
	/**
	 * Uses $eq false, so pages with no isDeleted field are excluded, unlike the ne(true) finders
	 * below that keep them.
	 */
	private AggregationOperation commonSearch(String searchValue) {
		List<Document> matchList = new ArrayList<>();
		
		Document deleteCheck = new Document("isDeleted", new Document("$eq", false));
		
		Document document = new Document("ocrText", new Document("$regex", literal(searchValue)));
		matchList.add(document);
		
		matchList.add(deleteCheck);
		
		Document match = new Document("$and", matchList);
		
		return new CustomAggregationOperation(new Document(MATCH, match));
	}

	/**
	 * ne(true) also matches records where isDeleted is missing or false; returns null when there
	 * is no such record.
	 */
	public MainFIleData getMainFileDataById(String id) {

		Query query = new Query(Criteria.where("_id").is(id).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, MainFIleData.class);
	}

	/**
	 * Returns the other records that share the version reference, leaving out the record with the
	 * given id.
	 */
	public List<MainFIleData> getVersionsOfDocument(String id, String versionId) {
		Query query = new Query(Criteria.where("_id").ne(id).and("isDeleted").ne(true).and("documentUniqueReference")
				.is(versionId));
		return mongoOperations.find(query, MainFIleData.class);
	}

	public long getCountVersionsOfDocument(String id, String versionId) {
		Query query = new Query(Criteria.where("_id").ne(id).and("isDeleted").ne(true).and("documentUniqueReference")
				.is(versionId));
		return mongoOperations.count(query, MainFIleData.class);
	}

	/**
	 * Lists the non-deleted records that carry the given documentLinkId.
	 */
	public List<MainFIleData> getMainFileDataByLinkId(String id) {

		Query query = new Query(Criteria.where("documentLinkId").is(id).and("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}
	
	
	public List<MainFIleData> getMainFileDataList() {

		Query query = new Query(Criteria.where("isDeleted").ne(true));
		return mongoOperations.find(query, MainFIleData.class);
	}


	public long getCountMainFileDataByLinkId(String id) {

		Query query = new Query(Criteria.where("documentLinkId").is(id).and("isDeleted").ne(true));
		return mongoOperations.count(query, MainFIleData.class);
	}

	/*
	 * Method to save given file data.
	 */
	public MainFIleData save(MainFIleData fileData) {
		mongoOperations.save(fileData);
		return fileData;
	}

	public MainFIleData findById(String documentId) {
		return mongoOperations.findById(documentId, MainFIleData.class);
	}

	/**
	 * A non-empty userId narrows the result to that owner; null or "" keeps every owner.
	 */
	public List<MainFIleData> getMainFileDataByUniqueReferenceId(String id, String userId) {
		Query query = new Query(
				Criteria.where("documentUniqueReference").is(id).and("isDeleted").ne(true));
		if (userId != null && !userId.equals("")) {

			query = new Query(Criteria.where("documentUniqueReference").is(id).and("isDeleted")
					.ne(true).and("userAccountId").is(userId));
		}
		return mongoOperations.find(query, MainFIleData.class);
	}

	@SuppressWarnings({ "unlikely-arg-type", "unchecked" })
	private List<AggregationOperation> buildQuery(List<FilterVO> filterVos) {
		List<Document> matchList = new ArrayList<>();
		
		Document deleteCheck = new Document("isDeleted", new Document("$eq", false));
		
		Document latestVersion = new Document("latestVersion", new Document("$eq", true));
		
		Document lockCheck = new Document("isLocked", new Document("$eq", false));
		
		
		matchList.add(deleteCheck);
		
		matchList.add(lockCheck);
		
		matchList.add(latestVersion);
	
		

		for (FilterVO vo : filterVos) {
			
			if (isOperatorName(vo.getFieldName())) {
				System.out.println("Skipping filter: " + vo.getFieldName() + " because it is not a field name.");
				continue;
			}
			
			// Every accepted filter, of any type, first requires its field to exist.
			Document exists = new Document(vo.getFieldName(), new Document("$exists", true));
			
			matchList.add(exists);
			
			// Parses the value as a boolean, so any text other than "true" in any case gives
			// false.
			if (vo.getFieldName().equalsIgnoreCase("isMovedToDisposable")) {
				boolean isMovedToDispose = Boolean.parseBoolean(vo.getValueAsString());

				// Create an $or query
				Document archiveFilter = new Document("$or", Arrays.asList(
					    new Document("isMovedToDisposable", new Document("$eq", isMovedToDispose))
					));
				matchList.add(archiveFilter);
				continue;
				
				} 
			
			else if (vo.getFilterType().equalsIgnoreCase("EQUALS")) {

				if (vo.getFieldName() != null) {

					if (vo.getValueAsNumber() != null) {
						Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValueAsNumber()));
						matchList.add(document);
					} else if (vo.getValue5() != null) {

						Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValue5()));
						matchList.add(document);
					} else if (vo.getValueAsString() != null) {

						Document document = new Document(vo.getFieldName(), new Document("$eq", vo.getValueAsString()));
						matchList.add(document);

					} else {
						System.out.println("Skipping filter: " + vo.getFieldName() + " because value is null.");
					}

				} else {
					System.out.println("Skipping filter because field name is null.");
				}

			} else if (vo.getFilterType().equalsIgnoreCase("LIKE")) {

				if (vo.getValueAsNumber() != null) {
					// Numbers become plain text before the substring match: 100.0 gives "100" and
					// 12.50 gives "12.5", so "12.5" also matches a stored "112.57".
					Document document = new Document(vo.getFieldName(), new Document(REGEX, literal(BigDecimal.valueOf(vo.getValueAsNumber()).stripTrailingZeros().toPlainString())));
					matchList.add(document);

				} else if (vo.getFieldName().equals("groupName")) {
					// "Finance/Tax" matches groupName on "Finance" and subGroupName on "Tax", any
					// later segments are ignored; a value without "/" matches groupName only,
					// case-insensitively.
					String[] folderValues = vo.getValueAsString().split("/");
					if (folderValues.length > 1) {
						
						Document groupdocument = new Document(vo.getFieldName(), new Document(REGEX, literal(folderValues[0])));
						
						matchList.add(groupdocument);
						
						Document subgroupdocument = new Document("subGroupName", new Document("$regex", literal(folderValues[1])));
						
						matchList.add(subgroupdocument);
						
					} else if (folderValues.length > 0) {
						
						Document groupdocument = new Document(vo.getFieldName(), new Document(REGEX, literal(folderValues[0])).append("$options", "i"));
						
						matchList.add(groupdocument);
					}

				} else {

					Document document = new Document(vo.getFieldName(), new Document("$regex", literal(vo.getValueAsString())));
					
					matchList.add(document);
				}

			} else if (vo.getFilterType().equalsIgnoreCase("BETWEEN")) {

				if (vo.getFieldName().equalsIgnoreCase("fileMetaData.uploadedDate")) {
					
					// The upper date is moved to 23:59:59 in the JVM's default time zone, so
					// records uploaded on the last day are included.
					Date toDate = vo.getValue2();
					
					toDate.setHours(23);
					
					toDate.setMinutes(59);
					
					toDate.setSeconds(59);
					
					Document documentGT = new Document(vo.getFieldName(), new Document("$gte", vo.getValue1()));
					
					Document documentLT = new Document(vo.getFieldName(), new Document("$lte", toDate));
					
					matchList.add(documentGT);
					
					matchList.add(documentLT);

				} else if (vo.getFieldName().equalsIgnoreCase("fileMetaData.fileSize")) {

					// "File Max size" converts value3 from KB to bytes and uses it as the lower
					// bound under a fixed upper bound; any other name matches from 0 up to value4
					// KB, so value4 500 gives 0 to 512000 bytes.
					if (vo.getName().equalsIgnoreCase("File Max size")) {

						double fromSize = vo.getValue3() * 1024; // Convert KB to bytes
						double toSize = 1.023998976E09;

						Document documentGT = new Document(vo.getFieldName(), new Document("$gte", fromSize));
						
						Document documentLT = new Document(vo.getFieldName(), new Document("$lte", toSize));
						
						matchList.add(documentGT);
						
						matchList.add(documentLT);
					} else {

						double fromSize = 0 * 1024;
						double toSize = vo.getValue4() * 1024; // Convert KB to bytes

						Document documentGT = new Document(vo.getFieldName(), new Document("$gte", fromSize));
						
						Document documentLT = new Document(vo.getFieldName(), new Document("$lte", toSize));
						
						matchList.add(documentGT);
						
						matchList.add(documentLT);
					}

				} else {

					// Other BETWEEN fields treat value3 and value4 as KB too: 2 to 4 becomes $gte
					// 2048 and $lte 4096.
					double from = vo.getValue3() * 1024;// Value in KB;
					double to = vo.getValue4() * 1024;// Value in KB;
					
					Document documentGT = new Document(vo.getFieldName(), new Document("$gte", from));
					
					Document documentLT = new Document(vo.getFieldName(), new Document("$lte", to));
					
					matchList.add(documentGT);
					
					matchList.add(documentLT);
				}

			} else if (vo.getFilterType().equalsIgnoreCase("IN")) {

				// Matches records whose field equals any entry of the value list.
				Document document = new Document(vo.getFieldName(), new Document("$in", vo.getValues()));
				
				matchList.add(document);
			}

		}

		Document match = new Document("$and", matchList);
		
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));
		
		// The list is returned mutable, because both listing methods append further stages to it.
		List<AggregationOperation> aggregationOperationsList = new ArrayList<>();
		
		aggregationOperationsList.add(matchAggregation);

		return aggregationOperationsList;

	}

	/**
	 * Same owner rule as getMainFileDataByUniqueReferenceId, keyed on the template reference.
	 */
	public List<MainFIleData> getMainFileDataByTemplateUniqueRefId(String TemplateUniqueRefId, String userId) {
		Query query = new Query(
				Criteria.where("templateUniqueReference").is(TemplateUniqueRefId).and("isDeleted").ne(true));
		if (userId != null && !userId.equals("")) {
			query = new Query(Criteria.where("templateUniqueReference").is(TemplateUniqueRefId).and("isDeleted")
					.ne(true).and("userAccountId").is(userId));
		}
		return mongoOperations.find(query, MainFIleData.class);
	}
	

	   /**
	    * Re-reads the stored record by id and updates that copy, taking only owner, group and the
	    * disposable flag from the passed fileData.
	    */
	   public boolean moveFileToDisposable(MainFIleData fileData, ArchiveDetails archiveDetails) {
	        try {
	            MainFIleData existingFile = mongoOperations.findById(fileData.get_id(), MainFIleData.class);
	            if (existingFile != null) {
	                // The archive record is saved before the file is updated; an exception in a
	                // later step returns false and leaves that record stored.
	                mongoOperations.save(archiveDetails, "ArchiveDetails");
	                existingFile.setUserAccountName(fileData.getUserAccountName());
	                existingFile.setUserAccountId(fileData.getUserAccountId());
	                existingFile.setGroupName(fileData.getGroupName());
	                existingFile.setGroupId(fileData.getGroupId());
	                // Clears every sub-group name and id so the record belongs directly to the
	                // target group.
	                existingFile.setSubGroupName_2(null);
	                existingFile.setSubGroupId_2(null);
	                existingFile.setSubGroupName_3(null);
	                existingFile.setSubGroupId_3(null);
	                existingFile.setSubGroupName_4(null);
	                existingFile.setSubGroupId_4(null);
	                existingFile.setSubGroupId_1(null);
	                existingFile.setSubGroupId(null);
	                existingFile.setSubGroupName(null);
	                existingFile.setSubGroupName_1(null);
	                existingFile.setIsMovedToDisposable(true);
	                mongoOperations.save(existingFile);
	                log.info("File '{}' successfully moved to Disposable folder.", existingFile.getFileMetaData().getFileName());
	                return true;
	            } else {
	                log.error("File with ID '{}' not found. Save operation skipped.", fileData.get_id());
	                return false;
	            }
	        } catch (Exception e) {
	            // Any exception is logged and reported as false instead of being thrown to the
	            // caller.
	            log.error("Error moving file '{}' to disposable folder: {}", fileData.getFileMetaData().getFileName(), e.getMessage());
	            return false;
	        }
	    }

	   
	/**
	 * Lists every record of the user, deleted ones included, since no isDeleted condition is
	 * applied.
	 */
	public List<MainFIleData> getMainFileDataListByUser(String targetUserId) {
	    Query query = new Query();
	    query.addCriteria(Criteria.where("userAccountId").is(targetUserId));
	    return mongoOperations.find(query, MainFIleData.class);
	}

	

}
