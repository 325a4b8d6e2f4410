/*
 * Defines the dashboard operations the service exposes: seven-day, overall and per-type document
 * charts, upload history, database summary figures, server details, and a reachability check for a
 * host and port.
 */
package com.brivoTra.dashboard;

import com.brivoTra.models.ChartDatas;
import com.brivoTra.models.ServerDetails;
import com.brivoTra.models.ServerStatusVo;
import com.brivoTra.models.TopLevelStatusVo;
import com.brivoTra.models.UploadedFIlesHistory;

import java.util.List;

public interface IDashboardService {
	
	public ChartDatas getLastWeekDatas();

	public ChartDatas getOverAllDocuments();

	public ChartDatas getDocumentsByDocumentType();

	public ChartDatas getDocumentsByDocumentTypeByApplication(String applicationId);

	public List<UploadedFIlesHistory> uploadedFileHistory();

	public TopLevelStatusVo getTopLevelStatus();

	public List<ServerDetails> getServerDetails();

	public ServerStatusVo getServerStatuss(String host, Integer port, String serverName);

}
