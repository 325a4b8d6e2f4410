/*
 * List row of a bulk upload sent to the client, with scannedDate as text.
 */
package com.brivoTra.bulkupload;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BulkUploadDetailsVo {
	private String scannedBy;
	private String scannedDate;
	private String status;
	private List<FileDetails> fileDetails;
}
