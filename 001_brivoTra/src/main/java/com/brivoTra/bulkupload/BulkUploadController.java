/*
 * Exposes the bulk upload REST endpoints under /bulkUpload and passes each call straight to
 * BulkUploadServiceImp: uploading files, listing and counting upload records, and running the file
 * versioning pass. The list and count endpoints choose between an unfiltered path and a filtered
 * one by whether filter or searchWord is present.
 */
package com.brivoTra.bulkupload;

import com.brivoTra.bulkupload.dto.BulkUploadFilter;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/bulkUpload")
public class BulkUploadController {

	
	private static final Logger log = LoggerFactory.getLogger(BulkUploadController.class);

	@Autowired
	private BulkUploadServiceImp bulkUploadServiceImp;

	@PostMapping("/startBulkUpload")
	public void startBulkUpload(@RequestParam("files") List<MultipartFile> files,
	                            @RequestParam("applicationId") String applicationId,
	                            @RequestParam("bulkuploadWithoutSplit") boolean bulkuploadWithoutSplit) throws IOException {

		// The QR code argument is always null from this endpoint, so the Kafka message the service
		// builds carries no barcode.
		bulkUploadServiceImp.saveBulkDetails(files, applicationId, null, bulkuploadWithoutSplit);

	}

	@GetMapping("/listOfBulkUploadDetails")
	public List<BulkUploadDetailsVo> getBulkUploadDetails(
			@RequestParam(value = "skip", required = false, defaultValue = "0") Integer skip,
			@RequestParam(value = "limit", required = false, defaultValue = "0") Integer limit,
			@RequestParam(value = "filter", required = false) String filter,
			@RequestParam(value = "searchWord", required = false) String searchWord) throws ParseException {

		// skip and limit default to 0; to the MongoDB query a limit of 0 means no limit, so an
		// omitted limit returns every matching record.
		if (StringUtils.isEmpty(filter) && StringUtils.isEmpty(searchWord)) {
			log.info("Filter is empty ...");
			return bulkUploadServiceImp.getListOfBulkUploadDetails(skip, limit);
		}
		BulkUploadFilter bulkUploadFilter = null;
		// A searchWord without a filter leaves bulkUploadFilter null, and the service then falls
		// back to the unfiltered list, ignoring the word.
		if (filter != null) {
			try {
				bulkUploadFilter = BulkUploadFilter.fromString(filter);
			} catch (IllegalArgumentException e) {
				// The parse failure is rethrown with a fixed message, without the original
				// exception as its cause.
				throw new IllegalArgumentException("Invalid filter value provided.");
			}
		}
		return bulkUploadServiceImp.fetchBulkUploadDetails(bulkUploadFilter, searchWord, skip, limit);
	}

	@PostMapping("/bulkUploadVersion")
	public void bulkUploadVersion(){
		bulkUploadServiceImp.bulkUploadVersioning();
	}

	@GetMapping("/countOfBulkUploadDetails")
	public Integer getBulkUploadDetailsTotal(@RequestParam(value = "filter", required = false) String filter,
			@RequestParam(value = "searchWord", required = false) String searchWord) {

		if (StringUtils.isEmpty(filter) && StringUtils.isEmpty(searchWord))
			return bulkUploadServiceImp.getCountofBulkUpload();

		// The raw filter string goes on unparsed; the service matches it case-insensitively
		// against the three filter names.
		return bulkUploadServiceImp.getBulkUploadDetailsCount(filter, searchWord);
	}

}
