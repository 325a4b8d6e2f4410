/*
 * Maps one record of the MAIN_FILE_DATA collection: owner and creator, a group plus sub-group name
 * and id pairs up to level 5, a folder map, file metadata, split file parts, versioning, OCR,
 * lock, edit, compression, expiry and deletion state. Most members are plain accessors. Two are
 * not: setDeleted logs only when the deleted flag changes, and getMainfiledata returns a read-only
 * view of the nested record list. The nested list and the deleted flag can each be written through
 * two setters, so trace both when following writes. A new instance starts as the latest version,
 * with OCR status "Not Completed".
 */
package com.brivoTra.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * MongoDB collection: MAIN_FILE_DATA
 */
@Document(collection = "MAIN_FILE_DATA")
public class MainFIleData {
	/**
	 * Static, so it belongs to the class rather than to any one record. setDeleted is its only
	 * user here.
	 */
	private static final Logger log = LoggerFactory.getLogger(MainFIleData.class);

    /**
     * Spring Data maps this to the _id key. If it is null on insert, an ObjectId is generated and
     * set back on the object.
     */
    @Id
    private ObjectId _id;

    private String referenceCollectionName;
    private String userAccountName;
    private String userAccountId;
    private String createdById;
    private String createdByName;

    private String groupName;
    private String groupId;
    /**
     * Defaults to false. setIsDeleted always assigns it without logging, while setDeleted assigns
     * and logs only when the value differs.
     */
    private boolean isDeleted;
    private FileMetaData fileMetaData;
    private String subGroupName;
    private String subGroupId;

    private String styleString;
    private String documentLinkId;
    private String documentType;
    private String qrId;
    /**
     * Wrapper Boolean set to true, so a new record counts as the latest version until a setter
     * changes it. The setter also accepts null.
     */
    private Boolean latestVersion = true;
    /**
     * Status is free text rather than a boolean. New records start with the literal "Not
     * Completed", and nothing here limits the other values.
     */
    private String isOcrCompleted = "Not Completed";

    private String documentUniqueReference;
    private Date expiryDate;
    /**
     * The reader is getIsLocked and the writer is setLocked, so by JavaBean naming they belong to
     * different properties (isLocked and locked). isCompressed and isLinkeddocAvailable follow the
     * same pattern.
     */
    private boolean isLocked;
    private String lockedBy;
    /**
     * Null until set. The list is kept by reference.
     */
    private List<SplittedFilesDetail> files;

    private EditStatus editStatus;
    private boolean isCompressed;
    /**
     * Starts as an empty ArrayList. getMainfiledataList returns it live, getMainfiledata wraps it
     * read-only, and both setMainfiledataList and setMainfiledata replace it.
     */
    private List<MainFIleData> mainfiledataList = new ArrayList<>();

    /**
     * Wrapper type, so null means no version number has been set, which is different from 0.
     */
    private Integer versionNo;

    private boolean isLinkeddocAvailable;

    private String fileRefId;
    
    /**
     * Null until set. The map is stored and returned by reference, so edits made through the
     * getter change this record.
     */
    private Map<String, String> foldStructure;
    
    /**
     * Each sub-group level from 1 to 5 pairs a name with an id. The accessors for levels 1 and 2
     * sit at the end of the class, and those for levels 3 to 5 sit near the top.
     */
    private String subGroupName_1;
    private String subGroupId_1;
    
    private String subGroupName_2;
    private String subGroupId_2;
    
    
    private String subGroupName_3;
    private String subGroupId_3;
    
    private String subGroupName_4;
    private String subGroupId_4;
    
    private String originalReferenceCollectionName;
    
	/**
	 * Wrapper Boolean with no default, so it stays null until set. That null is different from an
	 * explicit false.
	 */
	private Boolean isMovedToDisposable;
	
	private String subGroupName_5;
	private String subGroupId_5;
	

    
    /**
     * May return null. Unboxing the result straight into a boolean then throws
     * NullPointerException.
     */
    public Boolean getIsMovedToDisposable() {
		return isMovedToDisposable;
	}

	public void setIsMovedToDisposable(Boolean isMovedToDisposable) {
		this.isMovedToDisposable = isMovedToDisposable;
	}

	public String getOriginalReferenceCollectionName() {
		return originalReferenceCollectionName;
	}

	public void setOriginalReferenceCollectionName(String originalReferenceCollectionName) {
		this.originalReferenceCollectionName = originalReferenceCollectionName;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public List<MainFIleData> getMainfiledataList() {
		return mainfiledataList;
	}

	public void setMainfiledataList(List<MainFIleData> mainfiledataList) {
		this.mainfiledataList = mainfiledataList;
	}

	public String getSubGroupName_5() {
		return subGroupName_5;
	}

	public void setSubGroupName_5(String subGroupName_5) {
		this.subGroupName_5 = subGroupName_5;
	}

	public String getSubGroupId_5() {
		return subGroupId_5;
	}

	public void setSubGroupId_5(String subGroupId_5) {
		this.subGroupId_5 = subGroupId_5;
	}

	public String getSubGroupName_3() {
		return subGroupName_3;
	}

	public void setSubGroupName_3(String subGroupName_3) {
		this.subGroupName_3 = subGroupName_3;
	}

	public String getSubGroupId_3() {
		return subGroupId_3;
	}

	public void setSubGroupId_3(String subGroupId_3) {
		this.subGroupId_3 = subGroupId_3;
	}

	public String getSubGroupName_4() {
		return subGroupName_4;
	}

	public void setSubGroupName_4(String subGroupName_4) {
		this.subGroupName_4 = subGroupName_4;
	}

	public String getSubGroupId_4() {
		return subGroupId_4;
	}

	public void setSubGroupId_4(String subGroupId_4) {
		this.subGroupId_4 = subGroupId_4;
	}

	public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getReferenceCollectionName() {
        return referenceCollectionName;
    }

    public void setReferenceCollectionName(String referenceCollectionName) {
        this.referenceCollectionName = referenceCollectionName;
    }

    public String getUserAccountName() {
        return userAccountName;
    }

    public void setUserAccountName(String userAccountName) {
        this.userAccountName = userAccountName;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public FileMetaData getFileMetaData() {
        return fileMetaData;
    }

    public void setFileMetaData(FileMetaData fileMetaData) {
        this.fileMetaData = fileMetaData;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getSubGroupName() {
        return subGroupName;
    }

    public void setSubGroupName(String subGroupName) {
        this.subGroupName = subGroupName;
    }

    public String getSubGroupId() {
        return subGroupId;
    }

    public void setSubGroupId(String subGroupId) {
        this.subGroupId = subGroupId;
    }

    public List<SplittedFilesDetail> getFiles() {
        return files;
    }

    public void setFiles(List<SplittedFilesDetail> files) {
        this.files = files;
    }

    public String getStyleString() {
        return styleString;
    }

    public void setStyleString(String styleString) {
        this.styleString = styleString;
    }
    public String getDocumentLinkId() {
        return documentLinkId;
    }

    public void setDocumentLinkId(String documentLinkId) {
        this.documentLinkId = documentLinkId;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getQrId() {
        return qrId;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public Boolean getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

	public String getDocumentUniqueReference() {
		return documentUniqueReference;
	}

	public void setDocumentUniqueReference(String documentUniqueReference) {
		this.documentUniqueReference = documentUniqueReference;
	}


	public String getIsOcrCompleted() {
		return isOcrCompleted;
	}

	public void setIsOcrCompleted(String isOcrCompleted) {
		this.isOcrCompleted = isOcrCompleted;
	}
	
	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	/**
	 * Compares before assigning, so a call with the current value neither writes nor logs. On a
	 * fresh record, setDeleted(false) does nothing, while setDeleted(true) sets the flag and logs
	 * "Deleted status changed to: true".
	 */
	public void setDeleted(boolean isDeleted) {
	    if (this.isDeleted != isDeleted) {
	        this.isDeleted = isDeleted;
	        log.info("Deleted status changed to: {}", isDeleted);
	    }
	}
	
	
	public boolean getIsLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	
	public EditStatus getEditStatus() {
		return editStatus;
	}

	public void setEditStatus(EditStatus editStatus) {
		this.editStatus = editStatus;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
	}
	
	public boolean getIsCompressed() {
		return isCompressed;
	}

	public void setCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}
	
	/**
	 * Returns a view, not a copy. Changes made through getMainfiledataList show through it, but
	 * calling add or remove on the view throws UnsupportedOperationException. If the list was set
	 * to null, the wrap call itself throws NullPointerException.
	 */
	public List<MainFIleData> getMainfiledata() {
		return Collections.unmodifiableList(mainfiledataList);
	}
	/**
	 * Has the same effect as setMainfiledataList. The list is kept by reference, so later edits by
	 * the caller change this record.
	 */
	public void setMainfiledata(List<MainFIleData> mainfiledata) {
		this.mainfiledataList = mainfiledata;
	}
	
	public Integer getVersionNo() {
		return versionNo;
	}
	
	public void setVersionNo(Integer versionNo) {
		this.versionNo = versionNo;
	}

	public boolean getIsLinkeddocAvailable() {
		return isLinkeddocAvailable;
	}

	public void setLinkeddocAvailable(boolean isLinkeddocAvailable) {
		this.isLinkeddocAvailable = isLinkeddocAvailable;
	}

	public String getFileRefId() {
		return fileRefId;
	}

	public void setFileRefId(String fileRefId) {
		this.fileRefId = fileRefId;
	}

	
	public Map<String, String> getFoldStructure() {
		return foldStructure;
	}
	public void setFoldStructure(Map<String, String> foldStructure) {
		this.foldStructure = foldStructure;
	}

	public String getSubGroupId_1() {
		return subGroupId_1;
	}

	public void setSubGroupId_1(String subGroupId_1) {
		this.subGroupId_1 = subGroupId_1;
	}

	public String getSubGroupName_2() {
		return subGroupName_2;
	}

	public void setSubGroupName_2(String subGroupName_2) {
		this.subGroupName_2 = subGroupName_2;
	}

	public String getSubGroupName_1() {
		return subGroupName_1;
	}

	public void setSubGroupName_1(String subGroupName_1) {
		this.subGroupName_1 = subGroupName_1;
	}

	public String getSubGroupId_2() {
		return subGroupId_2;
	}

	public void setSubGroupId_2(String subGroupId_2) {
		this.subGroupId_2 = subGroupId_2;
	}
	
}
