/*
 * Carries the properties shown for one stored document: uploader, upload date, name, size, type,
 * several ids, tags, group and sub-group, keywords, OCR text and status, page count and a list of
 * PageDetails. It is a value object, not a mapped document, and its getters and setters do no
 * checks. A record can hold other records of the same type in versioningFileProperties, which
 * starts as an empty list. Boolean flags default to false and Integer fields to null, so an unset
 * count is different from zero.
 */
package com.brivoTra.models;

import java.util.ArrayList;
import java.util.List;

public class FilePropertiesVo {

	private String uploader;
	/**
	 * Kept as text rather than a Date, so its format is whatever the caller writes. Nothing here
	 * parses or orders it.
	 */
	private String uploadedDate;
	private String documentName;
	/**
	 * A float keeps about seven significant digits, so large values lose precision. For example,
	 * 16,777,217 reads back as 16,777,216.
	 */
	private float documentSize;
	private String documentType;
	private String documentId;
	private String tags;
	private String groupName;
	private String subGroupName;
	private String documentLinkId;
	/**
	 * Null until set. Unlike versioningFileProperties, this list has no default.
	 */
	private List<String> keywords;
	private String documentTypeName;
	private String versionId;
	private String ocrtext;
	private String documentUniqueReferenceId;
	/**
	 * Wrapper type: null means no version number was given, which is different from 0. The same
	 * holds for occurence and totalPages.
	 */
	private Integer versionno;
	/**
	 * Null until set. occurence is a separate value, and nothing here keeps it in step with the
	 * size of this list.
	 */
	private List<PageDetails> pagesContainsText;
	private Integer occurence;
	/**
	 * These flags are false on a new instance. They are read through isX getters, so their
	 * JavaBean property names are tagsenable, metaenable, containsrelateddocuments and
	 * containsversions.
	 */
	private boolean tagsenable;
	private boolean metaenable;
	private boolean containsrelateddocuments;
	private boolean containsversions;
	private String ocrStatus;
	private String createdByName;
	private Integer totalPages;
	private String index;
	/**
	 * Starts as an empty ArrayList, so callers can add nested version records without a null
	 * check.
	 */
	private List<FilePropertiesVo> versioningFileProperties = new ArrayList<>();
	private boolean openVersions;
	private String fileRefId;
	private String orgFileName;

	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
	}

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public String getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(String uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public float getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(float documentSize) {
		this.documentSize = documentSize;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSubGroupName() {
		return subGroupName;
	}

	public void setSubGroupName(String subGroupName) {
		this.subGroupName = subGroupName;
	}

	public String getDocumentLinkId() {
		return documentLinkId;
	}

	public void setDocumentLinkId(String documentLinkId) {
		this.documentLinkId = documentLinkId;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public String getDocumentTypeName() {
		return documentTypeName;
	}

	public void setDocumentTypeName(String documentTypeName) {
		this.documentTypeName = documentTypeName;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getOcrtext() {
		return ocrtext;
	}

	public void setOcrtext(String ocrtext) {
		this.ocrtext = ocrtext;
	}

	public String getDocumentUniqueReferenceId() {
		return documentUniqueReferenceId;
	}

	public void setDocumentUniqueReferenceId(String documentUniqueReferenceId) {
		this.documentUniqueReferenceId = documentUniqueReferenceId;
	}

	public Integer getVersionno() {
		return versionno;
	}

	public void setVersionno(Integer versionno) {
		this.versionno = versionno;
	}

	public Integer getOccurence() {
		return occurence;
	}

	public void setOccurence(Integer occurence) {
		this.occurence = occurence;
	}

	public List<PageDetails> getPagesContainsText() {
		return pagesContainsText;
	}

	public void setPagesContainsText(List<PageDetails> pagesContainsText) {
		this.pagesContainsText = pagesContainsText;
	}

	public boolean isTagsenable() {
		return tagsenable;
	}

	public void setTagsenable(boolean tagsenable) {
		this.tagsenable = tagsenable;
	}

	public boolean isMetaenable() {
		return metaenable;
	}

	public void setMetaenable(boolean metaenable) {
		this.metaenable = metaenable;
	}

	public boolean isContainsrelateddocuments() {
		return containsrelateddocuments;
	}

	public void setContainsrelateddocuments(boolean containsrelateddocuments) {
		this.containsrelateddocuments = containsrelateddocuments;
	}

	public boolean isContainsversions() {
		return containsversions;
	}

	public void setContainsversions(boolean containsversions) {
		this.containsversions = containsversions;
	}

	public Integer getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(Integer totalPages) {
		this.totalPages = totalPages;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getOcrStatus() {
		return ocrStatus;
	}

	public void setOcrStatus(String ocrStatus) {
		this.ocrStatus = ocrStatus;
	}

	/**
	 * Returns the live list, not a copy, so adding through it changes this object. The setter
	 * swaps in whatever list it is given, including null.
	 */
	public List<FilePropertiesVo> getVersioningFileProperties() {
		return versioningFileProperties;
	}

	public void setVersioningFileProperties(List<FilePropertiesVo> versioningFileProperties) {
		this.versioningFileProperties = versioningFileProperties;
	}

	public boolean isOpenVersions() {
		return openVersions;
	}

	public void setOpenVersions(boolean openVersions) {
		this.openVersions = openVersions;
	}

	public String getOrgFileName() {
		return orgFileName;
	}

	public void setOrgFileName(String orgFileName) {
		this.orgFileName = orgFileName;
	}

	public String getFileRefId() {
		return fileRefId;
	}

	public void setFileRefId(String fileRefId) {
		this.fileRefId = fileRefId;
	}

}
