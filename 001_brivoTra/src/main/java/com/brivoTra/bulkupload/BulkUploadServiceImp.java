/*
 * Coordinates bulk uploads: it stores uploaded files on disk under fresh UUID names, records a
 * BulkUploadDetails entry for the signed-in user, and, when Kafka is enabled, queues that entry's
 * id for processing. Listing, filtered search and counts resolve the current user through
 * LoginUserContextHolder and IUserMangerDao, then pick admin-wide or per-user queries in
 * BulkUploadDaoImp and map the results to BulkUploadDetailsVo. A separate versioning pass pages
 * through all main file data and rebuilds each document's version list.
 */
package com.brivoTra.bulkupload;

import com.brivoTra.bulkupload.dto.BulkUploadFilter;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.DocumentViewerDaoImpl;
import com.brivoTra.documentlist.dao.DocumentListDaoImpl;
import com.brivoTra.exception.FileProcessingException;
import com.brivoTra.kafka.ProducerService;
import com.brivoTra.models.FilterVO;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.Users;
import com.brivoTra.userManager.IUserMangerDao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BulkUploadServiceImp implements IBulkUploadService {

	private static Logger logger = LoggerFactory.getLogger(BulkUploadServiceImp.class);
	@Autowired
	private EnvironmentProperties environmentProperties;

	@Autowired
	private BulkUploadDaoImp bulkUploadDaoImp;

	@Autowired
	private ProducerService producerService;

	@Autowired
	private IUserMangerDao iUserMangerDao;

	@Autowired
	private DocumentViewerDaoImpl dcoumentdao;

	@Autowired
	private DocumentListDaoImpl documentListDao;

	@Override
	public void saveBulkDetails(List<MultipartFile> files, String applicationId, String qrCode,
			boolean bulkuploadWithoutSplit) throws IOException {
		logger.info("save bulk Details statred..!");

		// after the loop, fileName holds the name of the last processed file
		String fileName = "";
		List<String> fileList = new ArrayList<String>();
		// Each file is handled fully (name, checks, copy) before the next, so a failure midway
		// leaves the earlier files on disk and saves no record.
		for (MultipartFile file : files) {
			UUID uuid = UUID.randomUUID();
			// A fresh UUID per file keeps stored names unique, whatever names were uploaded.
			fileName = sanitizeFileName(file.getOriginalFilename(), uuid.toString());
			logger.info("fileName sanitized successfully....");

			String bulkUploadPath = environmentProperties.getBulkUploadFilePath();
			logger.info("Bulk Upload Path: {}", bulkUploadPath);
			// Plain concatenation, so the configured path needs its trailing separator for the
			// file to land inside the directory.
			String filePath = bulkUploadPath + fileName;
			logger.info("Full File Path: {}", filePath);

			Path parentDir = Paths.get(environmentProperties.getBulkUploadFilePath());
			if (!Files.exists(parentDir)) {
				throw new FileProcessingException("Parent directory does not exist: " + parentDir);
			}

			InputStream inputStream;
			try {
				inputStream = file.getInputStream();
			} catch (IOException e) {
				throw new FileProcessingException("Failed to retrieve the file input stream", e);
			}

			try {
				// An available() of 0 is taken as an empty upload; this stream is closed in
				// finally and a second stream is opened for the copy below.
				if (inputStream.available() == 0) {
					// If inputStream returns no data
					throw new FileProcessingException("File input stream is empty");
				}
			} finally {
				inputStream.close();
			}

			try (InputStream copyStream = file.getInputStream()) {
				// REPLACE_EXISTING overwrites a file of the same name instead of failing.
				Files.copy(copyStream, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
				logger.info("File copied successfully to: {}", filePath);
			} catch (IOException e) {
				e.printStackTrace();
				throw new FileProcessingException("Error copying file: " + e.getMessage(), e);
			}
			fileList.add(fileName);
		}
		BulkUploadDetails bulkUploadDetails = new BulkUploadDetails();
		// The record is attributed to the signed-in user's username and email.
		Users loginUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		bulkUploadDetails.setScannedBy(loginUser.getUsername());
		bulkUploadDetails.setEmailId(loginUser.getEmail());
		bulkUploadDetails.setScannedDate(LocalDateTime.now());
		// Every new record starts with status New and an empty file-details list.
		bulkUploadDetails.setStatus("New");
		if (!fileName.trim().isEmpty() && !fileName.equals("undefined)")) {
			bulkUploadDetails.setFileName(fileList);
		}
		bulkUploadDetails.setUniqueId(null);
		List<FileDetails> fileDetails = new ArrayList<>();
		bulkUploadDetails.setFileDetails(fileDetails);

		// Saved before the Kafka message so that the generated _id exists for
		// BulkFileDetails.setId.
		bulkUploadDetails = bulkUploadDaoImp.saveBulkUploadDetails(bulkUploadDetails);
		if (bulkuploadWithoutSplit) {
			logger.info("Bulk upload without splitting is enabled.");
		} else {
			logger.info("Bulk upload with splitting is enabled.");
		}

		// Only the record id, application id, QR code and split flag are sent; the files
		// themselves stay on disk at the bulk upload path.
		if (environmentProperties.getKafkaEnable()) {
			BulkFileDetails bulkFileDetails = new BulkFileDetails();
			bulkFileDetails.setId(bulkUploadDetails.get_id().toString());
			bulkFileDetails.setApplicationId(applicationId);
			bulkFileDetails.setBarCode(qrCode);
			bulkFileDetails.setBulkUploadWithoutSplit(bulkuploadWithoutSplit);
			producerService.sendForBulkUpload(bulkFileDetails);
		}

	}

	private String sanitizeFileName(String fileName, String uuId) {
		// Forbidden path characters become underscores, then the name is split on dots. Example:
		// "scan:v2.pdf" gives uuid + ".pdf"; "report" with no dot gives uuid + ".report"; a null
		// name gives uuid + ".".
		String[] parts = (fileName != null ? fileName.replaceAll("[<>:\"/\\\\|?*]", "_") : "").trim().split("\\.");
		// keep only the extension after the last dot
		return uuId + "." + parts[parts.length - 1];

	}

	@Override
	public List<BulkUploadDetailsVo> getListOfBulkUploadDetails(Integer skip, Integer limit) {
		Users currentUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (currentUser == null) {
			return Collections.emptyList();
		}
		String username = currentUser.getUsername();
		// In the DAO, the admin flag decides whether all uploaders' records are listed or only
		// this user's.
		boolean isAdmin = currentUser.isAdminUser;
		List<BulkUploadDetails> bulkUploadDetails = bulkUploadDaoImp.getListOfBulkUploadDetails(skip, limit, username,
				isAdmin);
		List<BulkUploadDetailsVo> bulkUploadDetailsVos = new ArrayList<>();
		for (BulkUploadDetails bulkUploadDetail : bulkUploadDetails) {
			BulkUploadDetailsVo Vo = new BulkUploadDetailsVo();
			Vo.setScannedBy(bulkUploadDetail.getScannedBy());
			Vo.setScannedDate(bulkUploadDetail.getScannedDate().toString());
			Vo.setStatus(bulkUploadDetail.getStatus());
			Vo.setFileDetails(bulkUploadDetail.getFileDetails());
			bulkUploadDetailsVos.add(Vo);

		}
		return bulkUploadDetailsVos;
	}

	@Override
	public Integer getCountofBulkUpload() {
		Users currentUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (currentUser == null || !currentUser.isAdminUser) {
			// nobody signed in, or a user who is not an admin: the count of what the list shows
			return getListOfBulkUploadDetails(0, 0).size();
		}
		// Admins get the DAO count of every non-deleted record; the non-admin path above passes
		// limit 0, which the query treats as no limit, so its list size is a full count.
		return bulkUploadDaoImp.getCount();
	}

	public void bulkUploadVersioning(){
		List<FilterVO> filterVos = new ArrayList<>();
		// count is taken once up front, and pages of 500 are read until skip reaches it, e.g. a
		// count of 1200 reads pages at skip 0, 500 and 1000. The do-while reads one page even when
		// count is 0.
		long count = documentListDao.getFileListCount(filterVos, null,null);
		Integer skip = 0;
		Integer limit = 500;
		do{
			List<MainFIleData> mainFiledataList = documentListDao.getFileList(filterVos,skip,limit,null, null);
			for(MainFIleData data : mainFiledataList){
				if(data.getFileMetaData()!=null) {
					logger.info("***********************{} started****************", data.getFileMetaData().getFileName());
					// All records sharing this document's unique reference are loaded to rebuild
					// its version list.
					List<MainFIleData> values = documentListDao.getMainFileDataByUniqueReferenceId(data.getDocumentUniqueReference(), null);
					if (!values.isEmpty()) {
						values.sort(new Comparator<MainFIleData>() {
							@Override
							public int compare(MainFIleData file1, MainFIleData file2) {
								// Ascending by uploaded date, oldest first.
								return file1.getFileMetaData().getUploadedDate().compareTo(file2.getFileMetaData().getUploadedDate());
							}
						});
						int num = 1;
						// The newest entry, last after sorting, is dropped, and the older copies
						// left are numbered 1, 2, 3 and so on as versions; three entries yield
						// versions 1 and 2.
						values.remove(values.size() - 1);
						for (MainFIleData versioningdata : values) {
							versioningdata.setVersionNo(num);
							num++;
						}
						// The numbered older copies replace this record's nested main file data,
						// and the record is saved.
						data.setMainfiledata(values);
						dcoumentdao.saveMainData(data);
						logger.info("***********************{} Ended****************", data.getFileMetaData().getFileName());
					}
				}
			}
			skip = skip + limit;
		}while (skip < count);
	}

	/**
	 * 
	 * @param filter filterValue can be oneOf (scannedBy,status,scannedDate)
	 * @param searchWord search word related to fields
	 * @param skip The number of documents to skip before starting to return results.
	 * @param limit  The maximum number of results to return.
	 * @return List<BulkUploadDetailsVo> bulkUploadDetails
	 * @throws ParseException
	 */

	@Override
	public List<BulkUploadDetailsVo> fetchBulkUploadDetails(BulkUploadFilter filter, String searchWord, Integer skip,
			Integer limit) throws ParseException {
		if (filter == null) {
			// No filter falls back to the unfiltered, user-scoped list.
			return getListOfBulkUploadDetails(skip, limit);
		}
		Users currentUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (currentUser == null) {
			return Collections.emptyList();
		}
		String username = currentUser.getUsername();
		boolean isAdmin = currentUser.isAdminUser;
		List<BulkUploadDetails> bulkUploadDetails = Collections.emptyList();
		bulkUploadDetails = getBulkUploadDetails(filter, searchWord, bulkUploadDetails, skip, limit, username, isAdmin);
		// An empty or null DAO result becomes an empty list; otherwise each record is mapped
		// through setBulkUploadDetailsVo.
		return CollectionUtils.isEmpty(bulkUploadDetails) ? Collections.emptyList()
				: bulkUploadDetails.stream().map(this::setBulkUploadDetailsVo).collect(Collectors.toList());
	}

	public List<BulkUploadDetails> getBulkUploadDetails(BulkUploadFilter filter, String searchWord,
			List<BulkUploadDetails> bulkUploadDetails, Integer skip, Integer limit, String username, boolean isAdmin)
			throws ParseException {

		logger.info("getting bulkUploadDetails for the filter {} and searchWord {}", filter.getValue(), searchWord);
		List<BulkUploadDetails> result = new ArrayList<>();
		// Each filter has an admin query over all uploaders and a per-user query limited to the
		// caller's username.
		switch (filter) {
		case SCANNEDBY:
			if (isAdmin) {
				result = bulkUploadDaoImp.fetchBulkUploadDetatilsByScannedBy(searchWord, skip, limit);
			} else {
				result = bulkUploadDaoImp.fetchBulkUploadDetatilsByScannedByAndUser(searchWord, username, skip, limit);
			}
			break;

		case STATUS:
			if (isAdmin) {
				result = bulkUploadDaoImp.fetchBulkUploadDetailsByStatus(searchWord, skip, limit);
			} else {
				result = bulkUploadDaoImp.fetchBulkUploadDetailsByStatusAndUser(searchWord, username, skip, limit);
			}
			break;

		case SCANNEDDATE:
			if (isAdmin) {
				// For admins an unparseable date gives an empty list, while the per-user branch
				// throws ParseException up to the caller.
				result = bulkUploadDaoImp.fetchBulkUploadDetailsByScannedDate(searchWord, skip, limit);
			} else {
				result = bulkUploadDaoImp.fetchBulkUploadDetailsByScannedDateAndUser(searchWord, username, skip, limit);
			}
			break;

		default:
			throw new IllegalArgumentException("Invalid filter type: " + filter);
		}
		return result;
	}

	@Override
	public Integer getBulkUploadDetailsCount(String filter, String searchWord) {

		logger.info("fetching the BulkUploadDetails count for the filter {} and search word {}", filter, searchWord);
		Integer count = 0;

		if (filter == null) {
			// A null filter gives the total count, the same as the controller's unfiltered path.
			return getCountofBulkUpload();
		}
		Users currentUser = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (currentUser == null || !currentUser.isAdminUser) {
			try {
				// Non-admins count by running the filtered search with limit 0, which the query
				// treats as unlimited, and taking its size.
				return fetchBulkUploadDetails(BulkUploadFilter.fromString(filter), searchWord, 0, 0).size();
			} catch (ParseException e) {
				// an unreadable date counts nothing, as the admin's count does
				return 0;
			}
		}
		// Lower-casing only selects the branch; the filter string goes to the DAO as received and
		// is used there as the field name.
		switch (filter.toLowerCase()) {
		case "scannedby":
		case "status":
			count = bulkUploadDaoImp.getBulkUploadDetailsByFieldCount(filter, searchWord);
			break;
		case "scanneddate":
			count = bulkUploadDaoImp.getBulkUploadDetailsByScannedDateCount(searchWord);
			break;
		default:
			// Any other filter name raises IllegalStateException.
			throw new IllegalStateException("Unexpected value: " + filter);
		}
		return count;
	}

	/**
	 * Copies the four display fields of a stored record into a BulkUploadDetailsVo, the same
	 * mapping that getListOfBulkUploadDetails does inline.
	 */
	public BulkUploadDetailsVo setBulkUploadDetailsVo(BulkUploadDetails bulkUploadDetail) {
		BulkUploadDetailsVo vo = new BulkUploadDetailsVo();
		vo.setScannedBy(bulkUploadDetail.getScannedBy());
		vo.setScannedDate(bulkUploadDetail.getScannedDate().toString());
		vo.setStatus(bulkUploadDetail.getStatus());
		vo.setFileDetails(bulkUploadDetail.getFileDetails());
		return vo;
	}
}
