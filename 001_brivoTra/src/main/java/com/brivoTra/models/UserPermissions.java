/*
 * Maps one user's permission record to the USER_PERMISSIONS collection through Spring Data
 * MongoDB, with _id as the document key and each other field stored under its own name. It repeats
 * the flag set of UserManagerVo, adds the documentLockBy and documentUnlockBy strings, and keeps
 * roles in mappedUserRole where UserManagerVo uses userRoleMap. Every accessor just reads or
 * writes its field with no checks, so the record holds whatever the caller last set.
 */
package com.brivoTra.models;

import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Changing this string points reads and writes at a different collection; records already stored
 * stay in the old one.
 */
@Document(collection = "USER_PERMISSIONS")
public class UserPermissions {

	/**
	 * Marks _id as the MongoDB primary key; when it is null on insert, a new ObjectId is generated
	 * and set on the object.
	 */
	@Id
	public ObjectId _id;

	/**
	 * A plain String with no index or uniqueness declared in this class, so several records may
	 * carry the same userId.
	 */
	private String userId;
	/**
	 * The stored key follows the field name, including the showUserManger spelling, so renaming a
	 * field leaves older documents holding the value under the old key.
	 */
	private boolean showUserManger;
	private boolean showFileExplorer;
	private boolean showViewOption;
	private boolean showDeleteOption;
	private boolean showUploadOption;
	private boolean showDownloadOption;
	private boolean showPrintOption;
	private boolean showMailOption;
	private boolean showAnnotations;
	private boolean showDashboard;
	private boolean showBackup;
	private List<Applications> mappedApplications;
	/**
	 * These wrapper Booleans can be null and return null from their getters, while the primitive
	 * flags read as false when unset.
	 */
	private Boolean importfile;
	private Boolean templates;
	private Boolean versions;
	private Boolean documents;
	private boolean documentlock;
	private boolean documentunlock;
	/**
	 * Plain strings changed only through their own setters; setting documentlock or documentunlock
	 * does not touch them.
	 */
	private String documentLockBy;
	private String documentUnlockBy;
	private boolean showAppend;
	private boolean showMoveOption;
	private boolean showEditOption;
	private boolean showViewLogOption;
	private boolean showOrgDownload;
	private boolean showOcrContentDownload;
	private boolean showBulkUpload;
	private boolean showShareOption;

	public boolean getShowBulkUpload() {
		return showBulkUpload;
	}

	public void setShowBulkUpload(boolean showBulkUpload) {
		this.showBulkUpload = showBulkUpload;
	}

	public String getDocumentLockBy() {
		return documentLockBy;
	}

	public void setDocumentLockBy(String documentLockBy) {
		this.documentLockBy = documentLockBy;
	}

	public String getDocumentUnlockBy() {
		return documentUnlockBy;
	}

	public void setDocumentUnlockBy(String documentUnlockBy) {
		this.documentUnlockBy = documentUnlockBy;
	}

	/**
	 * RoleManagerVo entries are held inside this record rather than as references to other
	 * documents, and the list stays null until set.
	 */
	private List<RoleManagerVo> mappedUserRole;

	public List<RoleManagerVo> getMappedUserRole() {
		return mappedUserRole;
	}

	public void setMappedUserRole(List<RoleManagerVo> mappedUserRole) {
		this.mappedUserRole = mappedUserRole;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	/**
	 * Returns the stored list itself, so edits by the caller change what the next save writes.
	 */
	public List<Applications> getMappedApplications() {
		return mappedApplications;
	}

	public void setMappedApplications(List<Applications> mappedApplications) {
		this.mappedApplications = mappedApplications;
	}

	/**
	 * These accessors wrap the public _id field, which other code can also read or assign
	 * directly.
	 */
	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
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

	/**
	 * Changes only this object; the stored document changes only when the record is saved again.
	 */
	public void setShowShareOption(boolean showShareOption) {
		this.showShareOption = showShareOption;
	}
}
