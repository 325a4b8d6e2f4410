/*
 * Holds one stored log entry for a document: the change type and its data, who made it, when, and
 * the document's collection prefix.
 */
package com.brivoTra.models;

import java.time.LocalDateTime;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * Change/audit log of a document (edits, uploads, locks, mails ...); MongoDB collection: DOCUMENT_DRAWING_LOGS
 */
@Getter
@Setter
@Document(collection = "DOCUMENT_DRAWING_LOGS")
public class DocumentDrawingLogs {
	@Id
	private ObjectId _id;
	private String documentId;
	private String documentName;
	private String data;
	private String type;
	private String userName;
	/**
	 * The spellings descrption and modifieldData are the stored field keys, so renaming these
	 * fields would stop existing records from mapping.
	 */
	private String descrption;
	private LocalDateTime modifieldData;
	private String collectionPrefix;
}
