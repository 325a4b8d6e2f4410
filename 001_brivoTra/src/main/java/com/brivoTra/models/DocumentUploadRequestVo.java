/*
 * Request holder for a document upload. It bundles the uploaded multipart files with where they
 * go: a group, an unnumbered subgroup and subgroups 1 to 5, each as an id and a name. It also
 * carries template ids, a QR code, file naming, link and reference ids, an expiry string, tags and
 * a set of boolean flags. Every accessor only stores or returns its field. Validation, defaults
 * beyond Java's own and any link between flags happen in the code that fills or reads it.
 */
package com.brivoTra.models;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class DocumentUploadRequestVo {
	/**
	 * Spring's MultipartFile contents live in memory or temporary storage tied to the request, so
	 * these files should be read before the request that carried them finishes.
	 */
	private List<MultipartFile> files;
	private String groupName;
	private String applicationId;
	private List<String> tags;
	private String groupId;
	private String subGroupId;
	private String subGroupName;
	/**
	 * Template ids and the QR code are plain strings; nothing here checks their format.
	 */
	private String qrTemplateId;
	private String ocrTemplateId;
	private String qrCode;
	private String fileName;
	private String linkId;
	/**
	 * Kept as a string with no parsing, so any date format is set by whoever fills it.
	 */
	private String expiryDate;
    private boolean isRevision;
	private String fileRefId;
	
	/**
	 * The numbered subgroup ids and names are separate fields, not a list, so each level from 1 to
	 * 5 needs its own accessor pair and a caller must read them one by one.
	 */
	private String subGroupId1;
	private String subGroupId2;
	private String subGroupName1;
	private String subGroupName2;
	private String subGroupId3;
	private String subGroupId4;
	private String subGroupId5;
	
	private String subGroupName3;
	private String subGroupName4;
	private String subGroupName5;
	/**
	 * All boolean flags here are primitives, so any not set read false.
	 */
	private boolean signDoc;
	
	/**
	 * convertedFileName and fileConverted are independent; setting one does not change the other.
	 */
	private String convertedFileName;
	
	private boolean fileConverted;
	
	private boolean changed;
	private boolean otherRec;
	private String uId;
	private String uName;
	
	private boolean otherFolder;
	
	/**
	 * Returns the stored list itself, so a caller that adds or removes files changes this request.
	 */
	public List<MultipartFile> getFiles() {
		return files;
	}
	public void setFiles(List<MultipartFile> files) {
		this.files = files;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getSubGroupId() {
		return subGroupId;
	}
	public void setSubGroupId(String subGroupId) {
		this.subGroupId = subGroupId;
	}
	public String getSubGroupName() {
		return subGroupName;
	}
	public void setSubGroupName(String subGroupName) {
		this.subGroupName = subGroupName;
	}
	public String getQrTemplateId() {
		return qrTemplateId;
	}
	public void setQrTemplateId(String qrTemplateId) {
		this.qrTemplateId = qrTemplateId;
	}
	public String getOcrTemplateId() {
		return ocrTemplateId;
	}
	public void setOcrTemplateId(String ocrTemplateId) {
		this.ocrTemplateId = ocrTemplateId;
	}
	public String getQrCode() {
		return qrCode;
	}
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getLinkId() {
		return linkId;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public boolean isRevision() {
		return isRevision;
	}
	public void setIsRevision(boolean isRevision) {
		this.isRevision = isRevision;
	}

	public String getFileRefId() {
		return fileRefId;
	}

	public void setFileRefId(String fileRefId) {
		this.fileRefId = fileRefId;
	}
	
	public String getSubGroupId1() {
		return subGroupId1;
	}
	public void setSubGroupId1(String subGroupId1) {
		this.subGroupId1 = subGroupId1;
	}
	public String getSubGroupId2() {
		return subGroupId2;
	}
	public void setSubGroupId2(String subGroupId2) {
		this.subGroupId2 = subGroupId2;
	}
	public String getSubGroupName1() {
		return subGroupName1;
	}
	public void setSubGroupName1(String subGroupName1) {
		this.subGroupName1 = subGroupName1;
	}
	public String getSubGroupName2() {
		return subGroupName2;
	}
	public void setSubGroupName2(String subGroupName2) {
		this.subGroupName2 = subGroupName2;
	}

	public String getSubGroupId3() {
		return subGroupId3;
	}

	public void setSubGroupId3(String subGroupId3) {
		this.subGroupId3 = subGroupId3;
	}

	public String getSubGroupId4() {
		return subGroupId4;
	}

	public void setSubGroupId4(String subGroupId4) {
		this.subGroupId4 = subGroupId4;
	}

	public String getSubGroupName3() {
		return subGroupName3;
	}

	public void setSubGroupName3(String subGroupName3) {
		this.subGroupName3 = subGroupName3;
	}

	public String getSubGroupName4() {
		return subGroupName4;
	}

	public void setSubGroupName4(String subGroupName4) {
		this.subGroupName4 = subGroupName4;
	}
	public boolean isSignDoc() {
		return signDoc;
	}
	public void setSignDoc(boolean signDoc) {
		this.signDoc = signDoc;
	}
	
	public String getConvertedFileName() {
		return convertedFileName;
	}
	public void setConvertedFileName(String convertedFileName) {
		this.convertedFileName = convertedFileName;
	}
	public boolean isFileConverted() {
		return fileConverted;
	}
	public void setFileConverted(boolean fileConverted) {
		this.fileConverted = fileConverted;
	}
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	public boolean isOtherRec() {
		return otherRec;
	}
	public void setOtherRec(boolean otherRec) {
		this.otherRec = otherRec;
	}
	/**
	 * Accessors for level 5 sit apart from levels 1 to 4 but behave the same.
	 */
	public String getSubGroupId5() {
		return subGroupId5;
	}
	public void setSubGroupId5(String subGroupId5) {
		this.subGroupId5 = subGroupId5;
	}
	public String getSubGroupName5() {
		return subGroupName5;
	}
	public void setSubGroupName5(String subGroupName5) {
		this.subGroupName5 = subGroupName5;
	}
	public String getuId() {
		return uId;
	}
	public void setuId(String uId) {
		this.uId = uId;
	}
	public String getuName() {
		return uName;
	}
	public void setuName(String uName) {
		this.uName = uName;
	}
	public boolean isOtherFolder() {
		return otherFolder;
	}
	public void setOtherFolder(boolean otherFolder) {
		this.otherFolder = otherFolder;
	}

}
