/*
 * Request bean listing document ids and four display switches; each switch is a primitive boolean,
 * so any switch not set reads false, while documentIds stays null until set.
 */
package com.brivoTra.models;

import java.util.List;

public class SessionCreateRequest {
	private List<String> documentIds;
	private boolean showDownloadOption;
	private boolean showPrintOption;
	private boolean showSendMailOption;
	private boolean showAnnotations;

	public List<String> getDocumentIds() {
		return documentIds;
	}

	public void setDocumentIds(List<String> documentIds) {
		this.documentIds = documentIds;
	}

	/**
	 * The getters use a get prefix rather than is, so bean tools still see properties named
	 * showDownloadOption and so on, matching the setters.
	 */
	public boolean getShowDownloadOption() {
		return showDownloadOption;
	}

	public void setShowDownloadOption(boolean showDownloadOption) {
		this.showDownloadOption = showDownloadOption;
	}

	public boolean getShowPrintOption() {
		return showPrintOption;
	}

	public void setShowPrintOption(boolean showPrintOption) {
		this.showPrintOption = showPrintOption;
	}

	public boolean getShowSendMailOption() {
		return showSendMailOption;
	}

	public void setShowSendMailOption(boolean showSendMailOption) {
		this.showSendMailOption = showSendMailOption;
	}

	public boolean getShowAnnotations() {
		return showAnnotations;
	}

	public void setShowAnnotations(boolean showAnnotations) {
		this.showAnnotations = showAnnotations;
	}

}
