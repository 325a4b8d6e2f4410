/*
 * Storage side of the bulk upload list: each search returns one page chosen by skip and limit, and
 * the count methods give the totals of the same searches so that a client can page through all
 * results.
 */
package com.brivoTra.bulkupload;

import java.text.ParseException;
import java.util.List;

public interface IBulUploadDao {

	BulkUploadDetails saveBulkUploadDetails(BulkUploadDetails details);

	List<BulkUploadDetails> getListOfBulkUploadDetails(Integer skip, Integer limit, String username, boolean isAdmin);

	List<BulkUploadDetails> fetchBulkUploadDetatilsByScannedBy(String searchWord, Integer skip, Integer limit);

	List<BulkUploadDetails> fetchBulkUploadDetailsByStatus(String searchWord, Integer skip, Integer limit);

	/**
	 * Declares ParseException because the date arrives as text and is parsed by the implementation
	 * before querying.
	 */
	List<BulkUploadDetails> fetchBulkUploadDetailsByScannedDate(String scannedDate, Integer skip, Integer limit)
			throws ParseException;

	BulkUploadDetails getBulkUploadDetailsById(String id);

	Integer getBulkUploadDetailsByScannedDateCount(String scannedDate);

	Integer getBulkUploadDetailsByFieldCount(String fieldName, String searchWord);

	Integer getCount();

	List<BulkUploadDetails> getListOfBulkUploadDetails(Integer skip, Integer limit);
}
