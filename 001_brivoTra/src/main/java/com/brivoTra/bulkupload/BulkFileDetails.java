package com.brivoTra.bulkupload;

import lombok.Getter;
import lombok.Setter;

/**
 * The Kafka message (topic bulkupload) that hands a saved bulk upload to its processing.
 */
@Getter
@Setter
public class BulkFileDetails {
	private String id;
	private String applicationId;
	private String barCode;
	private boolean bulkUploadWithoutSplit;
}
