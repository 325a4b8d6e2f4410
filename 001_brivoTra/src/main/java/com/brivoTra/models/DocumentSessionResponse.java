/*
 * Response for a document session: its id as a string, an expiration time already rendered as a
 * string, four permission flags and a list of strings for documents unsupported in the viewer.
 */
package com.brivoTra.models;

import java.util.List;

public class DocumentSessionResponse {

	private String documentSessionId;
	
	/**
	 * No formatting happens here; the string is stored as the caller built it.
	 */
	private String expirationTime;
	
	private boolean isDownloadRequired;
	
	/**
	 * Print and email flags end in "Enabled" here but in "Enable" in DocumentSession, so values
	 * copied between the two must be mapped field by field.
	 */
	private boolean isPrintEnabled;
	
	private boolean isSendEmailEnabled;
	
	private boolean isAnnotationEnabled;
	
	public String getDocumentSessionId() {
		return documentSessionId;
	}

	public void setDocumentSessionId(String documentSessionId) {
		this.documentSessionId = documentSessionId;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public boolean getIsDownloadRequired() {
		return isDownloadRequired;
	}

	public void setIsDownloadRequired(boolean isDownloadRequired) {
		this.isDownloadRequired = isDownloadRequired;
	}

	public boolean getIsPrintEnabled() {
		return isPrintEnabled;
	}

	public void setIsPrintEnabled(boolean isPrintEnabled) {
		this.isPrintEnabled = isPrintEnabled;
	}

	public boolean getIsSendEmailEnabled() {
		return isSendEmailEnabled;
	}

	public void setIsSendEmailEnabled(boolean isSendEmailEnabled) {
		this.isSendEmailEnabled = isSendEmailEnabled;
	}

	public List<String> getUnSupportedDocumentsInViewer() {
		return unSupportedDocumentsInViewer;
	}

	public void setUnSupportedDocumentsInViewer(List<String> unSupportedDocumentsInViewer) {
		this.unSupportedDocumentsInViewer = unSupportedDocumentsInViewer;
	}

	/**
	 * Declared after its accessors, which has no effect; it is null until set.
	 */
	private List<String> unSupportedDocumentsInViewer;

	public boolean getIsAnnotationEnabled() {
		return isAnnotationEnabled;
	}

	public void setIsAnnotationEnabled(boolean isAnnotationEnabled) {
		this.isAnnotationEnabled = isAnnotationEnabled;
	}
}
