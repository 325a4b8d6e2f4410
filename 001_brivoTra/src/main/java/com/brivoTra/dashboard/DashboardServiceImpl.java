/*
 * Builds the dashboard data for the logged-in user: database usage figures, per-application chart
 * series, document-type breakdowns, upload history and server reachability. Most reports first
 * work out which applications the current user may see through the permission helpers at the end
 * of the class, then pass those names or ids to the dashboard DAO and shape the returned counts
 * into ChartDatas labels, series and colors. Admins see every application user, and other users
 * see only the applications mapped in their permissions. The only state shared between methods is
 * the injected DAOs, and the current user is read from LoginUserContextHolder on each call.
 */
package com.brivoTra.dashboard;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.Applications;
import com.brivoTra.models.ChartDataMongoVo;
import com.brivoTra.models.ChartDataSets;
import com.brivoTra.models.ChartDatas;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.models.FileContentTypeEnum;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.ServerDetails;
import com.brivoTra.models.ServerStatusVo;
import com.brivoTra.models.TopLevelStatusVo;
import com.brivoTra.models.UploadedFIlesHistory;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.models.WeekDaysEnum;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.model.RoleManagerVo;
import com.brivoTra.userManager.IUserMangerDao;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class DashboardServiceImpl implements IDashboardService {

	private static Logger logger = LoggerFactory.getLogger(DashboardServiceImpl.class);

    @Autowired
    private IDashboardDao iDashboardDao;
    
    @Autowired
	private IUserMangerDao iUserMangerDao;
    
    @Autowired
    private IDocumentViewerDao iDocumentViewerDao;


	/**
	 * Reads the database statistics document and the caller's visible applications. The typed
	 * getters expect "collections" and "objects" to be stored as integers and the two fs sizes as
	 * doubles.
	 */
	@Override
	public TopLevelStatusVo getTopLevelStatus() {
		Document result = iDashboardDao.getDbStatus();
		List<Users> applications = getMappedApplications();
		TopLevelStatusVo vo = new TopLevelStatusVo();
		vo.setApplications(applications.size());
		vo.setCollections(result.getInteger("collections"));
		// The cast truncates the percentage rather than rounding it, so 45 used out of 100 total
		// gives 0.4567 before the cast and 45 after it.
		double q = result.getDouble("fsUsedSize") / result.getDouble("fsTotalSize");
		vo.setDataBaseUsage((int) (q * 100));
		vo.setDocuments(result.getInteger("objects"));
		double s=result.getDouble("fsUsedSize");
		// Converts bytes to gigabytes using 1024-based units.
		double gb = s/(1024.0*1024.0*1024.0);

	    // Rounds to three decimals: 1.23456 GB becomes 1234.56, which rounds to 1235, which
	    // divides back to 1.235.
	    double scale = Math.pow(10, 3); 
	    vo.setStorageUsed(Math.round(gb * scale) / scale);	
		return vo;
	}
	
	/**
	 * Blocks for up to five seconds while the TCP connect to the host and port is attempted.
	 */
	@Override
	public ServerStatusVo getServerStatuss(String host,Integer port,String serverName) {
		ServerStatusVo serverVO= new ServerStatusVo();
		serverVO.setApplicationName(serverName);
		serverVO.setActive(isSocketAliveUitlity(host, port));
		return serverVO;
	}
	
	@Override
    public List<ServerDetails> getServerDetails(){
    	return iDashboardDao.getServerDetails();
    }

	/**
	 * Produces one dataset per visible application, each holding seven daily counts ordered from
	 * six days ago to today. The chart labels are weekday names, and totalFiles is the sum over
	 * all the applications.
	 */
	@Override
	public ChartDatas getLastWeekDatas() {
		ChartDatas chartData = new ChartDatas();
		List<ChartDataSets> lastWeekDatas = new ArrayList<>();
		List<Users> applications = getMappedApplications();
		List<String> applicationList = applications.stream().map(Users::getUsername).collect(Collectors.toList());
		List<ChartDataMongoVo> res = iDashboardDao.getLastWeekDatas(applicationList);
		List<Integer> pastSeven = new ArrayList<>();
		Map<Integer, Integer> pastSevenDays = getPastSevenDays();
		// The LinkedHashMap keeps the insertion order, so the days go oldest first and the values
		// stay aligned with the labels.
		pastSeven.addAll(pastSevenDays.keySet());
		int total = 0;
		for (Users user : applications) {
			ChartDataSets dataSet = new ChartDataSets();
			List<Integer> values = new ArrayList<>();
			int applicationTotal = 0;
			// Rows are matched on application username and day-of-year. The first match wins, and
			// a day with no row counts as 0.
			for (Integer day : pastSeven) {
				ChartDataMongoVo mongoData = null;
				for (ChartDataMongoVo chartDataMongoVo : res) {
					if (chartDataMongoVo.getApplication().equals(user.getUsername())
							&& Objects.equals(chartDataMongoVo.getDay(), day)) {
						mongoData = chartDataMongoVo;
						break;
					}
				}
				if (mongoData != null) {
					values.add(mongoData.getCount());
					total += mongoData.getCount();
					applicationTotal += mongoData.getCount();
				} else {
					values.add(0);
				}
			}
			// Colors are keyed by exact application username, and any name not listed falls back
			// to gray.
			Map<String, String> userColors = new HashMap<>();
			userColors.put("Lowcode", "#FE5E80");
			userColors.put("CRM", "#8F7CDE");
			userColors.put("Customer Portal", "#ACE573");
			userColors.put("Insurance", "#FB9F59");
			userColors.put("Books", "#61BAF6");
			userColors.put("AFNIC", "#5971FB");
			userColors.put("HRMS_Portal", "#FB59F3");

			String username = user.getUsername();
			String color = userColors.getOrDefault(username, "#94979F");

			dataSet.setData(values);
			// The label carries the application's seven-day total, for example "CRM(12)".
			dataSet.setLabel(user.getUsername() + "(" + applicationTotal + ")");
			dataSet.setColor(color);
			lastWeekDatas.add(dataSet);
		}
		List<String> lables = new ArrayList<>();
		for (Integer day : pastSeven) {
			// Converts each day's Calendar day-of-week value into a display name, in the same
			// order as the data values.
			lables.add(WeekDaysEnum.getDayOfWeek(pastSevenDays.get(day)));
		}
		chartData.setDataSets(lastWeekDatas);
		chartData.setLables(lables);
		chartData.setTotalFiles(total);
		return chartData;
	}

	/**
	 * Uses the visible application ids. The result is a single dataset with one value per content
	 * type, and totalFiles is left unset.
	 */
	@Override
	public ChartDatas getDocumentsByDocumentType() {
		ChartDatas chartData = new ChartDatas();
		List<ChartDataSets> documentSbyType = new ArrayList<>();
		List<ChartDataMongoVo> res = iDashboardDao.getDocumentsByDocumentType(getMappedApplicationsIds());
		List<String> lables = new ArrayList<>();
		List<Integer> data = new ArrayList<>();
		for (ChartDataMongoVo vo : res) {
			// Rows whose content type has no known extension are dropped from both the labels and
			// the data, which keeps the two lists the same length.
			if(FileContentTypeEnum.getFileExtentionByContentType(vo.getFileType())!=null) {
			lables.add(FileContentTypeEnum.getFileExtentionByContentType(vo.getFileType()) + "(" + vo.getCount() + ")");
			data.add(vo.getCount());
			}
		}
		ChartDataSets documentbyType = new ChartDataSets();
		documentbyType.setData(data);
		
		documentSbyType.add(documentbyType);
		chartData.setDataSets(documentSbyType);
		chartData.setLables(lables);
		return chartData;
	}
	/**
	 * Queries the one given application id without checking the caller's permissions. totalFiles
	 * sums only the rows whose content type has a known extension.
	 */
	@Override
	public ChartDatas getDocumentsByDocumentTypeByApplication(String applicationId) {
		ChartDatas chartData = new ChartDatas();
		List<ChartDataSets> documentSbyType = new ArrayList<>();
		List<ChartDataMongoVo> res = iDashboardDao.getDocumentsByDocumentTypeByApplication(applicationId);
		List<String> lables = new ArrayList<>();
		List<Integer> data = new ArrayList<>();
		Integer totalFiles=0;
		for (ChartDataMongoVo vo : res) {
			if(FileContentTypeEnum.getFileExtentionByContentType(vo.getFileType())!=null) {
			lables.add(FileContentTypeEnum.getFileExtentionByContentType(vo.getFileType()) + "(" + vo.getCount() + ")");
			data.add(vo.getCount());
			totalFiles+=vo.getCount();
			}
		}
		ChartDataSets documentbyType = new ChartDataSets();
		documentbyType.setData(data);
		documentSbyType.add(documentbyType);
		chartData.setDataSets(documentSbyType);
		chartData.setLables(lables);
		chartData.setTotalFiles(totalFiles);
		return chartData;
	}

	/**
	 * Produces one single-value dataset per visible application, and each label shows that
	 * application's count. The labels list follows the same application order.
	 */
	@Override
	public ChartDatas getOverAllDocuments() {
		ChartDatas chartData = new ChartDatas();
		List<ChartDataSets> applicationWiseDocumentCount = new ArrayList<>();
		List<Users> applications = getMappedApplications();
		List<String> applicationList = applications.stream().map(Users::getUsername).collect(Collectors.toList());
		List<ChartDataMongoVo> res = iDashboardDao.getOverAllDocuments(applicationList);
		List<String> labels = new ArrayList<>();
		List<Integer> data = new ArrayList<>();
		Integer total = 0;
		int overAllCount = 0;
		for (Users user : applications) {
			total = 0;
			// Only the first row for an application is used, and an application with no row counts
			// as 0.
			ChartDataMongoVo mongoData = res.stream()
					.filter(a -> a.getApplication().equals(user.getUsername()))
					.findFirst().orElse(null);
			if (mongoData == null) {
				data.add(0);
			} else {
				data.add(mongoData.getCount());
				total = mongoData.getCount();
			}

			overAllCount += total;
			labels.add(user.getUsername() + "(" + total + ")");
			
			Map<String, String> userColors = new HashMap<>();
			userColors.put("Lowcode", "#FE5E80");
			userColors.put("CRM", "#8F7CDE");
			userColors.put("Customer Portal", "#ACE573");
			userColors.put("Insurance", "#FB9F59");
			userColors.put("Books", "#61BAF6");
			userColors.put("AFNIC", "#5971FB");
			userColors.put("HRMS_Portal", "#FB59F3");

			String color = userColors.getOrDefault(user.getUsername(), "#94979F");

			ChartDataSets dataSet = new ChartDataSets();
			dataSet.setData(Collections.singletonList(total));
			dataSet.setLabel(user.getUsername() + "(" + total + ")");
			dataSet.setColor(color);
			applicationWiseDocumentCount.add(dataSet);
		}

		ChartDataSets totalDataSet = new ChartDataSets();
		totalDataSet.setData(data);
		totalDataSet.setLabel("Total Documents" + "(" + overAllCount + ")");

		chartData.setDataSets(applicationWiseDocumentCount);
		chartData.setLables(labels);
		return chartData;
	}

	@Override
	public List<UploadedFIlesHistory> uploadedFileHistory() {
		// Serial numbers start at 1 and follow the order the DAO returns.
		int serialNumber = 1;
		List<UploadedFIlesHistory> latestActivities = new ArrayList<>();
		List<DocumentUploadResponse> res = iDashboardDao.getDocumentUplodedDetails(getMappedApplicationsNames());
		for (DocumentUploadResponse data : res) {
			UploadedFIlesHistory history = new UploadedFIlesHistory();
			history.setSlNo(serialNumber++);
			history.setApplication(data.getAccountName());
			// Only the first file entry of each response is used, so every response must carry at
			// least one entry or get(0) throws IndexOutOfBoundsException.
			MainFIleData mainFIleData = iDocumentViewerDao.getMainFileDataById(data.getFileDatas().get(0).getDocumentId());  
         // When no main file record exists for the document, the owner is shown as "admin".
         if(mainFIleData ==null) {
        	 history.setOwner("admin");
         }else {
        	 history.setOwner(mainFIleData.getCreatedByName());
         }
			history.setDate(data.getFileDatas().get(0).getUploadedDate());
			history.setDocumentName(data.getFileDatas().get(0).getDocumentName());
			latestActivities.add(history);
		}
		return latestActivities;
	}

	/**
	 * Maps the day-of-year to the Calendar day-of-week (1 for Sunday up to 7 for Saturday) for
	 * today and the six days before it, oldest first.
	 */
	private Map<Integer, Integer> getPastSevenDays() {
		Map<Integer, Integer> pastSevenDays = new LinkedHashMap<>();
		for (int i = 6; i >= 0; i--) {
			// A fresh calendar on each pass keeps the offsets from accumulating.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// The lenient Calendar rolls negative values into the previous year. On January 2, for
			// example, the value 2 minus 6 becomes December 27, and its day-of-year is read back
			// as 361 or 362.
			cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - i);

			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

			pastSevenDays.put(dayOfYear, dayOfWeek);
		}
		return pastSevenDays;
	}
	
	/**
	 * Returns true only if a TCP connect finishes within 5000 ms, and the socket is closed
	 * straight away. A refused connection, a timeout or an unresolved host is logged and gives
	 * false.
	 */
	public static boolean isSocketAliveUitlity(String hostName, Integer port) {
		boolean isAlive = false;
		try {
			SocketAddress socketAddress = new InetSocketAddress(hostName, port);
			int timeout = 5000;
			try (Socket s = new Socket()) {
				s.connect(socketAddress, timeout);
			}
			isAlive = true;
		} catch (IOException exception) {
			logger.error("SocketTimeoutException {}:{} - {}", hostName, port, exception.getMessage());
		}
		return isAlive;
	}
	/**
	 * Admins get the id of every application user. Other users get their directly mapped ids plus
	 * the ids from each mapped role, and an id already in the list is not added again from a role.
	 * When no permissions exist the result is an empty list.
	 */
	private List<String> getMappedApplicationsIds(){
		List<String> mappedApplicationIds = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if(loggedInUser.isAdminUser) {
			List<Users> allApplications = iUserMangerDao.getApplicationUsers();
			for(Users user : allApplications) {
				mappedApplicationIds.add(user.get_id().toString());
			}
		}else {
			UserPermissions permissions = iUserMangerDao.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			if(permissions!=null) {
				for(Applications app : permissions.getMappedApplications()) {
					mappedApplicationIds.add(app.getApplicationId());
				}
				for(RoleManagerVo role : permissions.getMappedUserRole()) {
					RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
					if(roleVa.getMappedApplications()!=null) {
						for(Applications application : roleVa.getMappedApplications()) {
							if(!mappedApplicationIds.stream().anyMatch(a->a.equals(application.getApplicationId()))) {
								mappedApplicationIds.add(application.getApplicationId());
							}
						}
					}
				}
			}
		}
		return mappedApplicationIds;
	}
	/**
	 * Returns application names. Only direct mappings are used, and role mappings are not
	 * consulted.
	 */
	private List<String> getMappedApplicationsNames(){
		List<String> mappedApplicationNames = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if(loggedInUser.isAdminUser) {
			List<Users> allApplications = iUserMangerDao.getApplicationUsers();
			for(Users user : allApplications) {
				mappedApplicationNames.add(user.getUsername());
			}
		}else {
			UserPermissions permissions = iUserMangerDao.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			if(permissions!=null) {
				for(Applications app : permissions.getMappedApplications()) {
					mappedApplicationNames.add(app.getApplicationName());
				}
			}
		}
		return mappedApplicationNames;
	}
	
	/**
	 * Admins get the full application list. For other users, each directly mapped id is matched
	 * against the application users' _id strings in mapping order, ids that match nothing are
	 * skipped, and roles are not consulted.
	 */
	private List<Users> getMappedApplications(){
		List<Users> mappedApplications = new ArrayList<>();
		Users loggedInUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		List<Users> allApplications = iUserMangerDao.getApplicationUsers();
		if(loggedInUser.isAdminUser) {
			return allApplications;
		}else {
			UserPermissions permissions = iUserMangerDao.getUserPermissionsByUserId(loggedInUser.get_id().toString());
			if(permissions!=null) {
				for(Applications app : permissions.getMappedApplications()) {
				   Users application = allApplications.stream().filter(a->a.get_id().toString().equals(app.getApplicationId())).findFirst().orElse(null);
				   if(application!=null) {
					   mappedApplications.add(application);
				   }
				}
			}
		}
		return mappedApplications;
	}

}
