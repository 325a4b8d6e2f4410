/*
 * Response built after an upload: the account and group names, tags, a list of DocumentFileData
 * entries, an upload date already rendered as a string, a subgroup name and three boolean flags,
 * all kept as set.
 */
package com.brivoTra.models;

import java.util.List;

public class DocumentUploadResponse {

	private String AccountName;
	
	private String groupName;
	
	private List<String> tags;
	
	/**
	 * Null until set; the getter returns the stored list itself.
	 */
	private List<DocumentFileData> fileDatas;
	
	private String uploadedDate;
	
	private String subGroupName;
	
	private boolean isLocked;

	private boolean otherFolder;

	private boolean fileSize;
	
	public boolean isFileSize() {
		return fileSize;
	}

	public void setFileSize(boolean fileSize) {
		this.fileSize = fileSize;
	}

	public String getAccountName() {
		return AccountName;
	}

	/**
	 * The parameter is lower-case accountName, so it does not shadow the field AccountName and the
	 * assignment needs no this.
	 */
	public void setAccountName(String accountName) {
		AccountName = accountName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<DocumentFileData> getFileDatas() {
		return fileDatas;
	}

	public void setFileDatas(List<DocumentFileData> fileDatas) {
		this.fileDatas = fileDatas;
	}

	public String getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(String uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public String getSubGroupName() {
		return subGroupName;
	}

	public void setSubGroupName(String subGroupName) {
		this.subGroupName = subGroupName;
	}

	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * isLocked() and setLocked form a JavaBeans property named locked.
	 */
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public boolean isOtherFolder() {
		return otherFolder;
	}

	public void setOtherFolder(boolean otherFolder) {
		this.otherFolder = otherFolder;
	}

}
