/*
 * Holds one record of the FILE_GROUPS MongoDB collection: a top-level group name with its
 * sub-group name, five more numbered group and sub-group name pairs, the owning application's name
 * and id, and a lock flag with the name of whoever holds the lock. Every member is a plain field
 * with a getter and setter. None of them checks or derives a value, so any mix of null names can
 * be stored.
 */
package com.brivoTra.models;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="FILE_GROUPS")
public class FileGroup {
	
	/**
	 * Spring Data maps this field to the document's _id key. When it is null on insert, an
	 * ObjectId is generated and written back into the field.
	 */
	@Id
	private ObjectId _id;
	
	private String groupName;
	
	/**
	 * Pairs with groupName. The numbered fields below repeat the same group and sub-group pattern
	 * for suffixes 1 to 5, and each field has its own getter and setter.
	 */
	private String subGroupName;
	private String groupName1;
	private String subGroupName1;
	private String groupName2;
	private String subGroupName2;
	private String groupName3;
	private String subGroupName3;
	private String groupName4;
	private String subGroupName4;
	private String groupName5;
	private String subGroupName5;
	
	private String applicationName;
	
	private String applicationId;
	
	/**
	 * Primitive, so a new record starts unlocked (false). The accessors are isLocked and
	 * setLocked, so by JavaBean naming the property is locked while the field keeps its is prefix.
	 */
	private boolean isLocked;
	
	/**
	 * setLocked leaves this name unchanged, so code that releases a lock has to clear it
	 * separately.
	 */
	private String lockedBy;
	
	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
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

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getGroupName1() {
		return groupName1;
	}

	public void setGroupName1(String groupName1) {
		this.groupName1 = groupName1;
	}

	public String getSubGroupName1() {
		return subGroupName1;
	}

	public void setSubGroupName1(String subGroupName1) {
		this.subGroupName1 = subGroupName1;
	}

	public String getGroupName2() {
		return groupName2;
	}

	public void setGroupName2(String groupName2) {
		this.groupName2 = groupName2;
	}

	public String getSubGroupName2() {
		return subGroupName2;
	}

	public void setSubGroupName2(String subGroupName2) {
		this.subGroupName2 = subGroupName2;
	}

	public String getGroupName3() {
		return groupName3;
	}

	public void setGroupName3(String groupName3) {
		this.groupName3 = groupName3;
	}

	public String getSubGroupName3() {
		return subGroupName3;
	}

	public void setSubGroupName3(String subGroupName3) {
		this.subGroupName3 = subGroupName3;
	}

	public String getGroupName4() {
		return groupName4;
	}

	public void setGroupName4(String groupName4) {
		this.groupName4 = groupName4;
	}

	public String getSubGroupName4() {
		return subGroupName4;
	}

	public void setSubGroupName4(String subGroupName4) {
		this.subGroupName4 = subGroupName4;
	}

	public String getGroupName5() {
		return groupName5;
	}

	public void setGroupName5(String groupName5) {
		this.groupName5 = groupName5;
	}

	public String getSubGroupName5() {
		return subGroupName5;
	}

	public void setSubGroupName5(String subGroupName5) {
		this.subGroupName5 = subGroupName5;
	}
	
}
