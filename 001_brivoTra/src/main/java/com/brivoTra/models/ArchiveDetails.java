/*
 * Mutable record that Spring Data MongoDB maps to the "ArchiveDetails" collection. It holds a
 * document's name and id, when it was moved, a group, and five subgroup id/name pairs (the
 * unnumbered pair and _1 to _4). It also holds a type and the user account and creator tied to the
 * record. Every accessor stores or returns its field unchanged with no checks, so nulls pass
 * through. Fields declared after the accessors are mapped like the others, since declaration order
 * plays no part.
 */
package com.brivoTra.models;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ArchiveDetails")
public class ArchiveDetails {

	private String documentname;
	
	private String documentId;
	
	/**
	 * LocalDateTime carries no zone or offset, so the instant it names depends on the zone of
	 * whoever set it.
	 */
	private LocalDateTime movedDate;
	
	private String groupId;
	
	private String groupName;
	
	private String subGroupId;
	
	private String subGroupName;
	
	private String type;
	
	/**
	 * Spring Data uses the field name as the stored key, underscore included, so renaming any
	 * field here changes which key existing records are read from.
	 */
	private String subGroupName_1;
	
	private String subGroupId_1;
	
	/**
	 * Account and creator each come as an id/name pair set separately, so nothing keeps a name in
	 * step with its id.
	 */
	private String userAccountName;
	
	private String userAccountId;
	
	private String createdById;
	
	private String createdByName;
	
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

	public String getDocumentname() {
		return documentname;
	}

	public void setDocumentname(String documentname) {
		this.documentname = documentname;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public LocalDateTime getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(LocalDateTime movedDate) {
		this.movedDate = movedDate;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubGroupName_1() {
		return subGroupName_1;
	}

	public void setSubGroupName_1(String subGroupName_1) {
		this.subGroupName_1 = subGroupName_1;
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

	public String getSubGroupId_2() {
		return subGroupId_2;
	}

	public void setSubGroupId_2(String subGroupId_2) {
		this.subGroupId_2 = subGroupId_2;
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

	/**
	 * Returns the list itself, not a copy, so changes a caller makes to it show in this object.
	 */
	public List<ArchiveDetails> getArchiveDetails() {
		return archiveDetails;
	}

	public void setArchiveDetails(List<ArchiveDetails> archiveDetails) {
		this.archiveDetails = archiveDetails;
	}

	private String subGroupName_2;
	
	private String subGroupId_2;
	
	private String subGroupName_3;
	
	private String subGroupId_3;
	
	private String subGroupName_4;
	
	private String subGroupId_4;
	
	/**
	 * Lets one record hold a list of records of its own type; it is null until set.
	 */
	private List<ArchiveDetails> archiveDetails;
}
