/*
 * Carries one role's permission settings as a plain value object with no persistence annotation.
 * It mirrors most of RolePermission's flags and adds mapAll, unmapAll, createdDate and createdBy,
 * but has no _id, documentLockBy or documentUnlockBy. Every accessor only reads or assigns its
 * field, so no rule between flags is enforced here. Any transfer of values to or from a
 * RolePermission, and which fields it covers, happens in calling code.
 */
package com.brivoTra.roleManagement.model;

import com.brivoTra.models.Applications;

import java.util.List;

public class RoleManagerVo {
    /**
     * roleId and roleName accept any string, including null or blank, without any check.
     */
    private String roleId;
    private String roleName;
    /**
     * Primitive flags start as false, so a value object built without setters reports every such
     * option as false.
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
	 * The getter returns and the setter stores the same List instance with no copy, so edits made
	 * by a caller show up here. The list stays null until it is set.
	 */
	private List<Applications> mappedApplications;
	/**
	 * mapAll and unmapAll are separate flags, and nothing here stops both from being true at once.
	 * Code reading them must choose how to handle that case.
	 */
	private boolean mapAll;
	private boolean unmapAll;
	/**
	 * createdDate is a String, so no date format is checked or parsed here; whatever text is set
	 * is returned unchanged, and null if never set.
	 */
	private String createdDate;
	private String createdBy;
	private boolean showAnnotations;
	private boolean showDashboard;
	/**
	 * Boolean wrappers, so each may be null as well as true or false. Unboxing a null one into a
	 * primitive boolean throws NullPointerException.
	 */
	private Boolean importfile;
	private Boolean templates;
	private Boolean versions;
	private Boolean documents;

	/**
	 * documentlock and documentunlock are independent; nothing here keeps them consistent with
	 * each other.
	 */
	private boolean documentlock;
	private boolean documentunlock;
	private boolean showAppend;
	private boolean showMoveOption;
	private boolean showEditOption;
	private boolean showViewLogOption;
	private boolean showOrgDownload;
	private boolean showOcrContentDownload;
	private boolean showBulkUpload;
	private boolean showShareOption;


	/**
	 * Uses the get prefix for a primitive boolean, as every accessor here does. JavaBeans tools
	 * accept get as well as is for that type.
	 */
	public boolean getShowBulkUpload() {
		return showBulkUpload;
	}

	public void setShowBulkUpload(boolean showBulkUpload) {
		this.showBulkUpload = showBulkUpload;
	}

		

	/**
	 * @return the roleId
	 */
	public String getRoleId() {
		return roleId;
	}
	/**
	 * @param roleId the roleId to set
	 */
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	/**
	 * @return the roleName
	 */
	public String getRoleName() {
		return roleName;
	}
	/**
	 * @param roleName the roleName to set
	 */
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	/**
	 * @return the showUserManger
	 */
	public boolean getShowUserManger() {
		return showUserManger;
	}
	/**
	 * @param showUserManger the showUserManger to set
	 */
	public void setShowUserManger(boolean showUserManger) {
		this.showUserManger = showUserManger;
	}
	/**
	 * @return the showFileExplorer
	 */
	public boolean getShowFileExplorer() {
		return showFileExplorer;
	}
	/**
	 * @param showFileExplorer the showFileExplorer to set
	 */
	public void setShowFileExplorer(boolean showFileExplorer) {
		this.showFileExplorer = showFileExplorer;
	}
	/**
	 * @return the showViewOption
	 */
	public boolean getShowViewOption() {
		return showViewOption;
	}
	/**
	 * @param showViewOption the showViewOption to set
	 */
	public void setShowViewOption(boolean showViewOption) {
		this.showViewOption = showViewOption;
	}
	/**
	 * @return the showDeleteOption
	 */
	public boolean getShowDeleteOption() {
		return showDeleteOption;
	}
	/**
	 * @param showDeleteOption the showDeleteOption to set
	 */
	public void setShowDeleteOption(boolean showDeleteOption) {
		this.showDeleteOption = showDeleteOption;
	}
	/**
	 * @return the showUploadOption
	 */
	public boolean getShowUploadOption() {
		return showUploadOption;
	}
	/**
	 * @param showUploadOption the showUploadOption to set
	 */
	public void setShowUploadOption(boolean showUploadOption) {
		this.showUploadOption = showUploadOption;
	}
	/**
	 * @return the showDownloadOption
	 */
	public boolean getShowDownloadOption() {
		return showDownloadOption;
	}
	/**
	 * @param showDownloadOption the showDownloadOption to set
	 */
	public void setShowDownloadOption(boolean showDownloadOption) {
		this.showDownloadOption = showDownloadOption;
	}
	/**
	 * @return the showPrintOption
	 */
	public boolean getShowPrintOption() {
		return showPrintOption;
	}
	/**
	 * @param showPrintOption the showPrintOption to set
	 */
	public void setShowPrintOption(boolean showPrintOption) {
		this.showPrintOption = showPrintOption;
	}
	/**
	 * @return the showMailOption
	 */
	public boolean getShowMailOption() {
		return showMailOption;
	}
	/**
	 * @param showMailOption the showMailOption to set
	 */
	public void setShowMailOption(boolean showMailOption) {
		this.showMailOption = showMailOption;
	}
	/**
	 * @return the showBackup
	 */
	public boolean getShowBackup() {
		return showBackup;
	}
	/**
	 * @param showBackup the showBackup to set
	 */
	public void setShowBackup(boolean showBackup) {
		this.showBackup = showBackup;
	}
	/**
	 * @return the mappedApplications
	 */
	public List<Applications> getMappedApplications() {
		// Returns the stored list itself, so a caller that adds or removes entries changes this
		// object's contents directly.
		return mappedApplications;
	}
	/**
	 * @param mappedApplications the mappedApplications to set
	 */
	public void setMappedApplications(List<Applications> mappedApplications) {
		this.mappedApplications = mappedApplications;
	}

		
	/**
	 * @return the mapAll
	 */
	public boolean getMapAll() {
		// The value is read straight from the field; it has no effect on mappedApplications within
		// this class.
		return mapAll;
	}
	/**
	 * @param mapAll the mapAll to set
	 */
	public void setMapAll(boolean mapAll) {
		this.mapAll = mapAll;
	}
	/**
	 * @return the unmapAll
	 */
	public boolean getUnmapAll() {
		return unmapAll;
	}
	/**
	 * @param unmapAll the unmapAll to set
	 */
	public void setUnmapAll(boolean unmapAll) {
		this.unmapAll = unmapAll;
	}
	/**
	 * @return the createdDate
	 */
	public String getCreatedDate() {
		// Returns null if no date text has been set, so callers that format or parse it must allow
		// for that.
		return createdDate;
	}
	
	
	/**
	 * @param createdDate the createdDate to set
	 */
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	/**
	 * @return the createdBy
	 */
	public String getCreatedBy() {
		return createdBy;
	}
	
	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}


		
	/**
	 * @return the showAnnotations
	 */
	public boolean getShowAnnotations() {
		return showAnnotations;
	}

	
	/**
	 * @param showAnnotations the showAnnotations to set
	 */
	public void setShowAnnotations(boolean showAnnotations) {
		this.showAnnotations = showAnnotations;
	}

		
	/**
	 * @return the showDashboard
	 */
	public boolean getShowDashboard() {
		return showDashboard;
	}

	
	/**
	 * @param showDashboard the showDashboard to set
	 */
	public void setShowDashboard(boolean showDashboard) {
		this.showDashboard = showDashboard;
	}

		
	/**
	 * Returns null, not false, when importfile has never been set. The same holds for templates,
	 * versions and documents.
	 */
	public Boolean getImportfile() {
		return importfile;
	}
	
	
	public void setImportfile(Boolean importfile) {
		this.importfile = importfile;
	}
	
	
	/**
	 * @return the templates
	 */
	public Boolean getTemplates() {
		return templates;
	}


	/**
	 * @param templates the templates to set
	 */
	public void setTemplates(Boolean templates) {
		this.templates = templates;
	}


	/**
	 * @return the versions
	 */
	public Boolean getVersions() {
		return versions;
	}


	/**
	 * @param versions the versions to set
	 */
	public void setVersions(Boolean versions) {
		this.versions = versions;
	}


	/**
	 * @return the documents
	 */
	public Boolean getDocuments() {
		return documents;
	}


	/**
	 * @param documents the documents to set
	 */
	public void setDocuments(Boolean documents) {
		this.documents = documents;
	}


	/**
	 * @return the documentlock
	 */
	public boolean getDocumentlock() {
		// The value is read straight from the field, with no check against documentunlock.
		return documentlock;
	}


	/**
	 * @param documentlock the documentlock to set
	 */
	public void setDocumentlock(boolean documentlock) {
		this.documentlock = documentlock;
	}


	/**
	 * @return the documentunlock
	 */
	public boolean getDocumentunlock() {
		return documentunlock;
	}


	/**
	 * @param documentunlock the documentunlock to set
	 */
	public void setDocumentunlock(boolean documentunlock) {
		this.documentunlock = documentunlock;
	}

	

	/**
	 * @return the showAppend
	 */
	public boolean getShowAppend() {
		return showAppend;
	}


	/**
	 * @param showAppend the showAppend to set
	 */
	public void setShowAppend(boolean showAppend) {
		this.showAppend = showAppend;
	}


	/**
	 * @return the showMoveOption
	 */
	public boolean getShowMoveOption() {
		return showMoveOption;
	}


	/**
	 * @param showMoveOption the showMoveOption to set
	 */
	public void setShowMoveOption(boolean showMoveOption) {
		this.showMoveOption = showMoveOption;
	}


	/**
	 * @return the showEditOption
	 */
	public boolean getShowEditOption() {
		return showEditOption;
	}


	/**
	 * @param showEditOption the showEditOption to set
	 */
	public void setShowEditOption(boolean showEditOption) {
		this.showEditOption = showEditOption;
	}

	/**
	 * @return the showViewLogOption
	 */
	public boolean getShowViewLogOption() {
		return showViewLogOption;
	}


	/**
	 * @param showViewLogOption the showViewLogOption to set
	 */
	public void setShowViewLogOption(boolean showViewLogOption) {
		this.showViewLogOption = showViewLogOption;
	}


	/**
	 * @return the showOrgDownload
	 */
	public boolean getShowOrgDownload() {
		return showOrgDownload;
	}


	/**
	 * @param showOrgDownload the showOrgDownload to set
	 */
	public void setShowOrgDownload(boolean showOrgDownload) {
		this.showOrgDownload = showOrgDownload;
	}


	/**
	 * @return the showOcrContentDownload
	 */
	public boolean getShowOcrContentDownload() {
		return showOcrContentDownload;
	}


	/**
	 * @param showOcrContentDownload the showOcrContentDownload to set
	 */
	public void setShowOcrContentDownload(boolean showOcrContentDownload) {
		this.showOcrContentDownload = showOcrContentDownload;
	}


	/**
	 * @return the showShareOption
	 */
	public boolean getShowShareOption() {
		return showShareOption;
	}


	/**
	 * @param showShareOption the showShareOption to set
	 */
	public void setShowShareOption(boolean showShareOption) {
		this.showShareOption = showShareOption;
	}


}
