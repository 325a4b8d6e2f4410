/*
 * Carries one user's account details and screen-permission flags as a plain mutable bean: each
 * private field is read and written only through its getter and setter, with no checks, defaults
 * or derived values. Primitive boolean flags start false, while the four Boolean flags
 * (importfile, templates, versions, documents) start null until set. The two lists, mapped
 * applications and user roles, are stored and returned as the same references the caller passed
 * in, so the caller and this object share them. Nothing here ties the flags to one another; any
 * rule between them lives with the code that fills or reads the object.
 */
package com.brivoTra.models;

import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

public class UserManagerVo {

	private String userId;
	private String userName;
	private String password;
	private String email;
	/**
	 * The misspelling in showUserManger is carried by the field, getter and setter alike;
	 * bean-style tools pair accessors by name, so renaming only one of them breaks that pairing.
	 */
	private boolean showUserManger;
	private boolean showFileExplorer;
	private boolean showViewOption;
	private boolean showDeleteOption;
	private boolean showUploadOption;
	private boolean showDownloadOption;
	private boolean showPrintOption;
	private boolean showMailOption;
	private boolean showBackup;
	/**
	 * Null until set; the setter keeps the caller's list rather than a copy, so later edits to
	 * that list show up here.
	 */
	private List<Applications> mappedApplications;
	/**
	 * mapAll and unmapAll are independent flags, and the class does not stop both from being true
	 * at once.
	 */
	private boolean mapAll;
	/**
	 * The accessors for this field are getIsPasswordChanged and setIsPasswordChanged, so under
	 * JavaBeans naming the property is isPasswordChanged. isAdminUser pairs differently and gives
	 * the property adminUser.
	 */
	private boolean isPasswordChanged;
	private boolean unmapAll;
	/**
	 * Kept as free text; no date format is parsed or checked here.
	 */
	private String createdDate;
	private String createdBy;
	private boolean showAnnotations;
	private boolean showDashboard;
	/**
	 * These four use the Boolean wrapper and so can be null; unboxing a null one into a boolean,
	 * for example in an if test, throws NullPointerException.
	 */
	private Boolean importfile;
	private Boolean templates;
	private Boolean versions;
	private Boolean documents;
	private boolean documentlock;
	private boolean documentunlock;
	private boolean showAppend;
	private boolean showMoveOption;
	private boolean showEditOption;
	private boolean showViewLogOption;
	private boolean showOrgDownload;
	private boolean showOcrContentDownload;
	private boolean isAdminUser;
	private boolean showBulkUpload;

	private boolean showShareOption;

	/**
	 * Returns the primitive flag, so a fresh instance gives false.
	 */
	public boolean getShowBulkUpload() {
		return showBulkUpload;
	}

	public void setShowBulkUpload(boolean showBulkUpload) {
		this.showBulkUpload = showBulkUpload;
	}

	/**
	 * Uses the is prefix where the other flags use get; together with setAdminUser it forms the
	 * bean property adminUser.
	 */
	public boolean isAdminUser() {
		return isAdminUser;
	}

	public void setAdminUser(boolean adminUser) {
		isAdminUser = adminUser;
	}

	/**
	 * Declared among the methods but an ordinary field, with the same by-reference handling as
	 * mappedApplications.
	 */
	private List<RoleManagerVo> userRoleMap;

	public List<RoleManagerVo> getUserRoleMap() {
		return userRoleMap;
	}

	public void setUserRoleMap(List<RoleManagerVo> userRoleMap) {
		this.userRoleMap = userRoleMap;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the string exactly as last set; nothing in this class hashes, masks or clears it.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getShowUserManger() {
		return showUserManger;
	}

	public void setShowUserManger(boolean showUserManger) {
		this.showUserManger = showUserManger;
	}

	public boolean getShowFileExplorer() {
		return showFileExplorer;
	}

	public void setShowFileExplorer(boolean showFileExplorer) {
		this.showFileExplorer = showFileExplorer;
	}

	public boolean getShowViewOption() {
		return showViewOption;
	}

	public void setShowViewOption(boolean showViewOption) {
		this.showViewOption = showViewOption;
	}

	public boolean getShowDeleteOption() {
		return showDeleteOption;
	}

	public void setShowDeleteOption(boolean showDeleteOption) {
		this.showDeleteOption = showDeleteOption;
	}

	public boolean getShowUploadOption() {
		return showUploadOption;
	}

	public void setShowUploadOption(boolean showUploadOption) {
		this.showUploadOption = showUploadOption;
	}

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

	public boolean getShowMailOption() {
		return showMailOption;
	}

	public void setShowMailOption(boolean showMailOption) {
		this.showMailOption = showMailOption;
	}

	public List<Applications> getMappedApplications() {
		return mappedApplications;
	}

	public void setMappedApplications(List<Applications> mappedApplications) {
		this.mappedApplications = mappedApplications;
	}

	public boolean getMapAll() {
		return mapAll;
	}

	public void setMapAll(boolean mapAll) {
		this.mapAll = mapAll;
	}
	
	public boolean getUnmapAll() {
		return unmapAll;
	}

	public void setUnmapAll(boolean unmapAll) {
		this.unmapAll = unmapAll;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public boolean getShowAnnotations() {
		return showAnnotations;
	}

	public void setShowAnnotations(boolean showAnnotations) {
		this.showAnnotations = showAnnotations;
	}

	public boolean getShowDashboard() {
		return showDashboard;
	}

	public void setShowDashboard(boolean showDashboard) {
		this.showDashboard = showDashboard;
	}

	/**
	 * May return null when never set, since the field is a Boolean wrapper.
	 */
	public Boolean getImportfile() {
		return importfile;
	}

	public void setImportfile(Boolean importfile) {
		this.importfile = importfile;
	}

	public Boolean getTemplates() {
		return templates;
	}

	public void setTemplates(Boolean templates) {
		this.templates = templates;
	}

	public Boolean getVersions() {
		return versions;
	}

	public void setVersions(Boolean versions) {
		this.versions = versions;
	}

	public Boolean getDocuments() {
		return documents;
	}

	public void setDocuments(Boolean documents) {
		this.documents = documents;
	}

	public boolean getShowBackup() {
		return showBackup;
	}

	public void setShowBackup(boolean showBackup) {
		this.showBackup = showBackup;
	}

	public boolean getDocumentlock() {
		return documentlock;
	}

	public void setDocumentlock(boolean documentlock) {
		this.documentlock = documentlock;
	}

	public boolean getDocumentunlock() {
		return documentunlock;
	}

	public void setDocumentunlock(boolean documentunlock) {
		this.documentunlock = documentunlock;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean getShowAppend() {
		return showAppend;
	}

	public void setShowAppend(boolean showAppend) {
		this.showAppend = showAppend;
	}

	public boolean getShowMoveOption() {
		return showMoveOption;
	}

	public void setShowMoveOption(boolean showMoveOption) {
		this.showMoveOption = showMoveOption;
	}

	public boolean getShowEditOption() {
		return showEditOption;
	}

	public void setShowEditOption(boolean showEditOption) {
		this.showEditOption = showEditOption;
	}

	public boolean getShowViewLogOption() {
		return showViewLogOption;
	}

	public void setShowViewLogOption(boolean showViewLogOption) {
		this.showViewLogOption = showViewLogOption;
	}

	public boolean getShowOrgDownload() {
		return showOrgDownload;
	}

	public void setShowOrgDownload(boolean showOrgDownload) {
		this.showOrgDownload = showOrgDownload;
	}

	public boolean getShowOcrContentDownload() {
		return showOcrContentDownload;
	}

	public void setShowOcrContentDownload(boolean showOcrContentDownload) {
		this.showOcrContentDownload = showOcrContentDownload;
	}

	public boolean getShowShareOption() {
		return showShareOption;
	}

	public void setShowShareOption(boolean showShareOption) {
		this.showShareOption = showShareOption;
	}

	public boolean getIsPasswordChanged() {
		return isPasswordChanged;
	}

	/**
	 * The assignment needs no this. because the parameter name passwordChanged differs from the
	 * field name.
	 */
	public void setIsPasswordChanged(boolean passwordChanged) {
		isPasswordChanged = passwordChanged;
	}

}
