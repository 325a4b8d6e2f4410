/*
 * Service side of bulk upload: saveBulkDetails takes the uploaded files with the application id,
 * code and split choice, and the list, search and count methods return pages as
 * BulkUploadDetailsVo rows for the client.
 */
package com.brivoTra.bulkupload;

import com.brivoTra.bulkupload.dto.BulkUploadFilter;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IBulkUploadService {

	void saveBulkDetails(List<MultipartFile> files, String applicationId, String qrCode,
			boolean bulkuploadWithoutSplit) throws IOException;

	List<BulkUploadDetailsVo> getListOfBulkUploadDetails(Integer skip, Integer limit);

	Integer getCountofBulkUpload();

	List<BulkUploadDetailsVo> fetchBulkUploadDetails(BulkUploadFilter filter, String searchWord, Integer skip,
			Integer limit) throws ParseException;

	Integer getBulkUploadDetailsCount(String filter, String searchWord);
}
