/*
 * Declares the queries behind the dashboard: daily and overall document counts per application,
 * counts by content type, upload details, server details and a raw database statistics document.
 * The list parameters carry the caller's visible application names or ids.
 */
package com.brivoTra.dashboard;

import com.brivoTra.models.ChartDataMongoVo;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.ServerDetails;

import java.util.List;

import org.bson.Document;

public interface IDashboardDao {

	List<ChartDataMongoVo> getLastWeekDatas(List<String> applicationList);

	List<ChartDataMongoVo> getDocumentsByDocumentTypeByApplication(String applicationId);

	List<ServerDetails> getServerDetails();

	List<ChartDataMongoVo> getDocumentsByDocumentType(List<String> applicationIds);

	List<DocumentUploadResponse> getDocumentUplodedDetails(List<String> applicationNames);

	Document getDbStatus();

	List<ChartDataMongoVo> getOverAllDocuments(List<String> applicationList);

}
