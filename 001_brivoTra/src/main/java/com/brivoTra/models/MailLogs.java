/*
 * Records one sent mail in the MAIL_LOGS collection: when it was sent, the document's id and name,
 * the collection that document belongs to, and the recipient address. The class declares no id
 * field, so the stored _id is not exposed through it.
 */
package com.brivoTra.models;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MAIL_LOGS")
public class MailLogs {

	/**
	 * A java.util.Date is an instant with millisecond precision, and Spring Data stores it as a
	 * BSON date.
	 */
	private Date sentDate;

	private String documentId;

	private String documentName;

	private String collectionName;

	private String toMailAddress;

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getToMailAddress() {
		return toMailAddress;
	}

	public void setToMailAddress(String toMailAddress) {
		this.toMailAddress = toMailAddress;
	}
}
