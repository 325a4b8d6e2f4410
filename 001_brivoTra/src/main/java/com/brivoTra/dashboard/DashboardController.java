/*
 * Exposes GET endpoints under /dashboard, and each one passes its request parameters, if any,
 * straight to the injected dashboard service and returns that service's result as the response
 * body.
 */
package com.brivoTra.dashboard;

import com.brivoTra.models.ChartDatas;
import com.brivoTra.models.ServerDetails;
import com.brivoTra.models.ServerStatusVo;
import com.brivoTra.models.TopLevelStatusVo;
import com.brivoTra.models.UploadedFIlesHistory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dashboard")
public class DashboardController {

	/**
	 * Injected by Spring, and the only collaborator this controller has.
	 */
	@Autowired
	private IDashboardService iDashboardService;

	@RequestMapping(value = "/topLevelStatus", method = RequestMethod.GET)
	public TopLevelStatusVo getTopLevelStatus() {

		return iDashboardService.getTopLevelStatus();
	}

	/**
	 * Host, port and serverName are all required request parameters, so a request missing any of
	 * them, or with a non-numeric port, is rejected by Spring before this method runs.
	 */
	@RequestMapping(value = "/ServerStatus", method = RequestMethod.GET)
	public ServerStatusVo getServerStatus(@RequestParam("host") String host, @RequestParam("port") Integer port,
			@RequestParam("serverName") String serverName) {
	
		return iDashboardService.getServerStatuss(host, port, serverName);
	}

	@RequestMapping(value = "/ServerDetails", method = RequestMethod.GET)
	public List<ServerDetails> getServerDetails() {

		return iDashboardService.getServerDetails();
	}

	/**
	 * Returns upload counts for the recent-days window that the service builds.
	 */
	@RequestMapping(value = "/lastWeekUploads", method = RequestMethod.GET)
	public ChartDatas getLastWeekUploads() {

		return iDashboardService.getLastWeekDatas();

	}

	@RequestMapping(value = "/overAllDocuments", method = RequestMethod.GET)
	public ChartDatas getOverAllDocuments() {
		return iDashboardService.getOverAllDocuments();

	}

	@RequestMapping(value = "/documentsByDocumentType", method = RequestMethod.GET)
	public ChartDatas documentsByDocumentType() {

		return iDashboardService.getDocumentsByDocumentType();
	}
	/**
	 * Unlike the overall documentsByDocumentType endpoint, this one narrows the counts to the
	 * single application given by the required applicationId parameter.
	 */
	@RequestMapping(value = "/documentsByDocumentTypeForParticularApplication", method = RequestMethod.GET)
	public ChartDatas documentsByDocumentTypeForParticularApplication(@RequestParam("applicationId") String applicationId ) {

		return iDashboardService.getDocumentsByDocumentTypeByApplication(applicationId);
	}

	@RequestMapping(value = "/uploadedFilesHistory", method = RequestMethod.GET)
	public List<UploadedFIlesHistory> uploadedFilesHistory() {
		return iDashboardService.uploadedFileHistory();
	}

}
