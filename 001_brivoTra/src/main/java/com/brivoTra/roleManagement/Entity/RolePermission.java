/*
 * Holds one role's permission switches as a MongoDB document in the ROLE_PERMISSIONS collection,
 * mapped by Spring Data through the @Document and @Id annotations. Each capability is a single
 * field with a getter and setter that only read or assign it, so nothing here checks, defaults or
 * links one value to another. Any rule between fields must be kept by the callers, such as a lock
 * flag needing a matching name. The object shares no state beyond its own fields, and its methods
 * may be called in any order.
 */
package com.brivoTra.roleManagement.Entity;

import com.brivoTra.models.Applications;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data reads and writes instances of this class in the ROLE_PERMISSIONS collection, so
 * changing the collection name here points every query for this type at a different collection.
 */
@Document(collection = "ROLE_PERMISSIONS")
public class RolePermission {

	/**
	 * Marks _id as the document key. An entity saved while _id is null gets a new ObjectId from
	 * the store, and an entity saved with an existing key replaces that stored document.
	 */
	@Id
	public ObjectId _id;

    /**
     * Returns the same ObjectId held in the public _id field, which callers can also read or
     * assign directly without these accessors.
     */
    public ObjectId get_id() {
        return this._id;
    }

    /**
     * Assigning a key that already exists makes a later save overwrite that document instead of
     * adding a new one.
     */
    public void set_id(ObjectId ObjectId) {
        this._id = ObjectId;
    }

  

    /**
     * roleId and roleName take any string, including null, blank or a duplicate of another role's
     * value. Nothing in this class ties roleId to the _id key.
     */
    private String roleId;
    private String roleName;
    /**
     * Primitive flags start as false, so a role built without calling a setter reads every such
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
	private boolean showAnnotations;
	private boolean showDashboard;
	private boolean showBackup;
	/**
	 * Held by reference: the getter returns and the setter stores the same List instance, so a
	 * change made through either one reaches this entity. The list is null until it is set.
	 */
	private List<Applications> mappedApplications;
	/**
	 * Unlike the other flags, these four are Boolean wrappers, so each can be null as well as true
	 * or false. Assigning a null result from their getters to a primitive boolean unboxes it and
	 * throws NullPointerException.
	 */
	private Boolean importfile;
	private Boolean templates;
	private Boolean versions;
	private Boolean documents;
	/**
	 * documentlock and documentunlock are independent flags; nothing here stops both from being
	 * true or both from being false.
	 */
	private boolean documentlock;
	private boolean documentunlock;
	/**
	 * Free-text fields that sit beside the lock flags. No setter fills them when a flag changes,
	 * and RoleManagerVo has no fields of these names.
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


	/**
	 * Like every accessor for a primitive boolean here, it uses the get prefix rather than is.
	 * JavaBeans tools accept either prefix for a primitive boolean, but the Boolean fields further
	 * down need get.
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
	return mappedApplications;
}
/**
 * @param mappedApplications the mappedApplications to set
 */
public void setMappedApplications(List<Applications> mappedApplications) {
	this.mappedApplications = mappedApplications;
}


/**
 * Returns null, not false, when no value has been set, so a caller must handle the null case
 * before treating the result as a condition.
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
	// The value is read straight from the field, with no check against documentunlock or
	// documentLockBy.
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
 * @return the documentLockBy
 */
public String getDocumentLockBy() {
	return documentLockBy;
}


/**
 * @param documentLockBy the documentLockBy to set
 */
public void setDocumentLockBy(String documentLockBy) {
	this.documentLockBy = documentLockBy;
}


/**
 * @return the documentUnlockBy
 */
public String getDocumentUnlockBy() {
	return documentUnlockBy;
}


/**
 * @param documentUnlockBy the documentUnlockBy to set
 */
public void setDocumentUnlockBy(String documentUnlockBy) {
	this.documentUnlockBy = documentUnlockBy;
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
