/*
 * Carries the inputs for opening a document session: the file's group and file ids, a sub-group id
 * with five numbered deeper sub-group ids, a view-only flag and an expiry time. It holds data
 * only, with one getter and one setter per field and no checks, so any field can be left null or
 * unset.
 */
package com.brivoTra.fileExplorer.model;

import java.time.LocalDateTime;

public class CreateSessionRequest {
    private String groupId;
    private String fileId;
    private String subGroupId;
    private String subGroupId1;
    private String subGroupId2;
    private String subGroupId3;
    private String subGroupId4;
    private String subGroupId5;
    /**
     * The field is named isViewOnly but its accessors are isViewOnly() and setViewOnly().
     * JavaBean-based tools such as JSON binders therefore see the property as viewOnly.
     */
    private boolean isViewOnly;
    /**
     * A LocalDateTime has no zone or offset, so the moment it marks depends on the zone the reader
     * assumes.
     */
    private LocalDateTime expiryDate;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSubGroupId() {
        return subGroupId;
    }

    public void setSubGroupId(String subGroupId) {
        this.subGroupId = subGroupId;
    }

    public String getSubGroupId1() {
        return subGroupId1;
    }

    public void setSubGroupId1(String subGroupId1) {
        this.subGroupId1 = subGroupId1;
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

    public String getSubGroupId5() {
        return subGroupId5;
    }

    public void setSubGroupId5(String subGroupId5) {
        this.subGroupId5 = subGroupId5;
    }

    public boolean isViewOnly() {
        return isViewOnly;
    }

    public void setViewOnly(boolean viewOnly) {
        isViewOnly = viewOnly;
    }

    public LocalDateTime getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(LocalDateTime expiryDate) {
        this.expiryDate = expiryDate;
    }

	public String getSubGroupId2() {
		return subGroupId2;
	}

	public void setSubGroupId2(String subGroupId2) {
		this.subGroupId2 = subGroupId2;
	}
}
