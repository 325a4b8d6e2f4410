/*
 * Builds MongoDB aggregation pipelines for dashboard charts and runs them through MongoOperations
 * against the MAIN_FILE_DATA and documentUploadResponse collections. Each chart method builds a
 * $match stage from a $and list and a $group stage parsed from a JSON string. It wraps both in
 * CustomAggregationOperation and maps each grouped row into ChartDataMongoVo, whose _id holds the
 * grouping keys and count the number of matched documents. Most filters take a list of
 * applications and pass it to $in, while the single-application query uses a case-insensitive
 * regex. The last two methods return all stored server records and the raw dbstats reply.
 */
package com.brivoTra.dashboard;

import com.brivoTra.fileExplorer.CustomAggregationOperation;
import com.brivoTra.models.ChartDataMongoVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ServerDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardDaoImpl implements IDashboardDao {


	@Autowired
	private MongoOperations mongoOperations;

	/**
	 * Operator keys for the hand-built pipeline stages, passed to CustomAggregationOperation as
	 * raw documents.
	 */
	private static final String MATCH = "$match";
	private static final String GROUP = "$group";
	private static final String LIMIT = "$limit";
	private static final String SORT = "$sort";
	private static final String COLLECTION_NAME = "MAIN_FILE_DATA"; 
	private static final String DOCUMENT_UPLOAD_RES = "documentUploadResponse";

	
	@Override
	public List<ChartDataMongoVo> getLastWeekDatas(List<String> appliactions) {


		// The window covers seven calendar days ending today: run at 14:00 on the 10th, toDate
		// becomes the 10th at 23:59:59 and fromDate the 4th at 00:00:00.
		List<Document> matchList = new ArrayList<Document>();
		Date toDate = new Date();
		// The Date setters work in the JVM default time zone, the same zone used for $dayOfYear
		// below, so the window edges and the day buckets line up.
		toDate.setHours(23);
		toDate.setMinutes(59);
		toDate.setSeconds(59);
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate);
		// A lenient Calendar carries a negative day into the previous month, so on March 3 the
		// value -3 becomes February 25 in a non-leap year.
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 6);
		// getTime returns a fresh Date, so resetting its clock fields does not touch toDate.
		Date fromDate = cal.getTime();
		fromDate.setHours(00);
		fromDate.setMinutes(00);
		fromDate.setSeconds(00);
		// Two conditions on the same field inside $and give an inclusive range, and an empty
		// applications list makes $in match nothing.
		Document documentGT = new Document("fileMetaData.uploadedDate", new Document("$gte", fromDate));
		Document documentLT = new Document("fileMetaData.uploadedDate", new Document("$lte", toDate));
		Document documentAppliactions = new Document("userAccountName", new Document("$in", appliactions));
		matchList.add(documentGT);
		matchList.add(documentLT);
		matchList.add(documentAppliactions);

		Document match = new Document("$and", matchList);
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));

		// Rows are grouped per application and day of year, and the day of year restarts at 1 on
		// January 1, so a window that spans new year has days such as 362 and 2.
		String groupQuery = "{_id: { \"application\": \"$userAccountName\" ,\n" + 
				"                     \"day\": { \"$dayOfYear\": { \"date\": \"$fileMetaData.uploadedDate\", \"timezone\": \"" + TimeZone.getDefault().getID() + "\" } } },\n" + 
				"               count: { $sum :1 }}";
		Document group = Document.parse(groupQuery);
		AggregationOperation groupAggregation = new CustomAggregationOperation(new Document(GROUP, group));

		List<AggregationOperation> aggregationOperationsList = new ArrayList<AggregationOperation>();
		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(groupAggregation);
		Aggregation aggregation = Aggregation.newAggregation(aggregationOperationsList);
		// Days with no uploads produce no row, so callers get only the days that had uploads.
		AggregationResults<ChartDataMongoVo> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				ChartDataMongoVo.class);

		return result.getMappedResults();

	}

	@Override
	public List<ChartDataMongoVo> getOverAllDocuments(List<String> applications) {

		// Counts every document per application, with no date filter.
		List<Document> matchList = new ArrayList<Document>();
		Document documentAppliactions = new Document("userAccountName", new Document("$in", applications));
		matchList.add(documentAppliactions);
		Document match = new Document("$and", matchList);
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));

		String groupQuery = "{_id:{\n" + 
				"    \"application\":\"$userAccountName\"},\n" + "    count: { $sum :1 }}";
		Document group = Document.parse(groupQuery);
		AggregationOperation groupAggregation = new CustomAggregationOperation(new Document(GROUP, group));

		List<AggregationOperation> aggregationOperationsList = new ArrayList<AggregationOperation>();
		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(groupAggregation);
		Aggregation aggregation = Aggregation.newAggregation(aggregationOperationsList);
		AggregationResults<ChartDataMongoVo> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				ChartDataMongoVo.class);
		return result.getMappedResults();
	}

	
	@Override
	public List<ChartDataMongoVo> getDocumentsByDocumentTypeByApplication(String applicationId) {

		List<Document> matchList = new ArrayList<Document>();

		// Pattern.quote makes any regex characters in the id literal, but the match is a
		// case-insensitive substring match, so "app1" also matches "APP12".
		Document document = new Document("userAccountId",
				new Document("$regex", Pattern.quote(applicationId)).append("$options", "i"));
		
		matchList.add(document);

		String groupQuery = "{_id:{\n" + "    \"fileType\":\"$fileMetaData.fileType\"},\n"
				+ "    count: { $sum :1 }}";

		Document group = Document.parse(groupQuery);
		Document match = new Document("$and", matchList);
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));
		AggregationOperation groupAggregation = new CustomAggregationOperation(new Document(GROUP, group));

		List<AggregationOperation> aggregationOperationsList = new ArrayList<AggregationOperation>();
		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(groupAggregation);

		Aggregation aggregation = Aggregation.newAggregation(aggregationOperationsList);

		AggregationResults<ChartDataMongoVo> result = mongoOperations.aggregate(aggregation, "MAIN_FILE_DATA",
				ChartDataMongoVo.class);

		return result.getMappedResults();
	}
	
	@Override
	public List<ChartDataMongoVo> getDocumentsByDocumentType(List<String> applications) {

		String groupQuery = "{_id:{\n" + "    \"fileType\":\"$fileMetaData.fileType\"},\n"
				+ "    count: { $sum :1 }}";

		Document group = Document.parse(groupQuery);

		List<Document> matchList = new ArrayList<Document>();
		// $exists together with $in removes documents that have no userAccountId before they are
		// grouped by file type.
		Document exists = new Document("userAccountId",new Document ("$exists",true));
		Document document = new Document("userAccountId", new Document("$in", applications));
		matchList.add(exists);
		matchList.add(document);

		Document match = new Document("$and", matchList);

		AggregationOperation groupAggregation = new CustomAggregationOperation(new Document(GROUP, group));
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));

		List<AggregationOperation> aggregationOperationsList = new ArrayList<AggregationOperation>();
		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(groupAggregation);
		Aggregation aggregation = Aggregation.newAggregation(aggregationOperationsList);
		AggregationResults<ChartDataMongoVo> result = mongoOperations.aggregate(aggregation, COLLECTION_NAME,
				ChartDataMongoVo.class);
		return result.getMappedResults();
	}

	@Override
	public List<DocumentUploadResponse> getDocumentUplodedDetails(List<String> applicationNames){
		//sort
		Document sort = Document.parse("{_id:-1}");
		AggregationOperation sortAggregation = new CustomAggregationOperation(new Document(SORT, sort));
		//limit
		AggregationOperation limitAggregation = new CustomAggregationOperation(new Document(LIMIT, 10));
		//match
		List<Document> matchList = new ArrayList<Document>();
		// Filters on AccountName, the field name used in the documentUploadResponse collection.
		Document document = new Document("AccountName", new Document("$in", applicationNames));
		matchList.add(document);
		Document match = new Document("$and", matchList);
		AggregationOperation matchAggregation = new CustomAggregationOperation(new Document(MATCH, match));
		List<AggregationOperation> aggregationOperationsList = new ArrayList<AggregationOperation>();
		aggregationOperationsList.add(sortAggregation);
		aggregationOperationsList.add(matchAggregation);
		aggregationOperationsList.add(limitAggregation);
		Aggregation aggregation = Aggregation.newAggregation(aggregationOperationsList);
		AggregationResults<DocumentUploadResponse> result = mongoOperations.aggregate(aggregation, DOCUMENT_UPLOAD_RES,
				DocumentUploadResponse.class);
		return result.getMappedResults();	
	}

	@Override
	public List<ServerDetails> getServerDetails() {
		// Returns every stored ServerDetails record, with no filtering or paging.
		return mongoOperations.findAll(ServerDetails.class);
	}
	
	@Override
	public Document getDbStatus() {
		// Runs the dbstats command on the current database and returns its reply unchanged.
		Document quer = new Document("dbstats",1);
		Document executeCommand = mongoOperations.executeCommand(quer);
		return executeCommand;
	}

  
}
