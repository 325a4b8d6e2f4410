/*
 * Session record that Spring Data MongoDB stores in the DOCUMENT_SESSION collection, keyed by an
 * ObjectId. It holds a list of SessionInnerData entries, creation and expiration times, an Integer
 * validity, four permission flags and a cc address. Accessors store and return values unchanged.
 * Nothing here derives the expiration from the creation time or validity, so callers must set each
 * one.
 */
package com.brivoTra.models;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DOCUMENT_SESSION")
public class DocumentSession {

	@Id
	private ObjectId _id;

	private List<SessionInnerData> documents;

	private LocalDateTime createdDateAndTime;

	private LocalDateTime expirationDateAndTime;

	private Integer validity;
	
	/**
	 * Primitive booleans read false until set, and also when a stored record lacks the key.
	 */
	private boolean isDownloadRequired;
	
	private boolean isPrintEnable;
	
	private boolean isSendEmailEnable;

	private boolean isAnnotationEnabled;
	private String ccAddress;
	

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}

	public List<SessionInnerData> getDocuments() {
		return documents;
	}

	public void setDocuments(List<SessionInnerData> documents) {
		this.documents = documents;
	}

	public LocalDateTime getCreatedDateAndTime() {
		return createdDateAndTime;
	}

	public void setCreatedDateAndTime(LocalDateTime createdDateAndTime) {
		this.createdDateAndTime = createdDateAndTime;
	}

	public LocalDateTime getExpirationDateAndTime() {
		return expirationDateAndTime;
	}

	public void setExpirationDateAndTime(LocalDateTime expirationDateAndTime) {
		this.expirationDateAndTime = expirationDateAndTime;
	}

	public Integer getValidity() {
		return validity;
	}

	public void setValidity(Integer validity) {
		this.validity = validity;
	}

	/**
	 * Under JavaBeans naming, getIsDownloadRequired names the property isDownloadRequired.
	 */
	public boolean getIsDownloadRequired() {
		return isDownloadRequired;
	}

	public void setIsDownloadRequired(boolean isDownloadRequired) {
		this.isDownloadRequired = isDownloadRequired;
	}

	public boolean getIsPrintEnable() {
		return isPrintEnable;
	}

	public void setIsPrintEnable(boolean isPrintEnable) {
		this.isPrintEnable = isPrintEnable;
	}

	public boolean getIsSendEmailEnable() {
		return isSendEmailEnable;
	}

	public void setIsSendEmailEnable(boolean isSendEmailEnable) {
		this.isSendEmailEnable = isSendEmailEnable;
	}

	public boolean getIsAnnotationEnabled() {
		return isAnnotationEnabled;
	}

	public void setIsAnnotationEnabled(boolean isAnnotationEnabled) {
		this.isAnnotationEnabled = isAnnotationEnabled;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}
}
