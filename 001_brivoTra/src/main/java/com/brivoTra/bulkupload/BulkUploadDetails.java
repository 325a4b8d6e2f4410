/*
 * Mongo document of one bulk upload; IBulUploadDao saves and searches it, and its scannedBy,
 * status and scannedDate fields are the ones BulkUploadFilter names for filtering the paged list
 * shown to users.
 */
package com.brivoTra.bulkupload;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * One bulk upload: the files a user scanned in, and their processing status.
 */
@Getter
@Setter
@Document(collection = "BULK_UPLOAD_DETAILS")
public class BulkUploadDetails {
	@Id
	private ObjectId _id;
	private String scannedBy;
	private String emailId;
	private LocalDateTime scannedDate;
	private String status;
	private List<String> fileName;
	private String uniqueId;
	private List<FileDetails> fileDetails;
	private boolean isDeleted;
}
