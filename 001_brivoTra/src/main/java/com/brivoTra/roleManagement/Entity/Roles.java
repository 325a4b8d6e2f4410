package com.brivoTra.roleManagement.Entity;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A role: its name and the authorities (roles) it grants. Application roles have isApplication;
 * the role lists read only roles whose isAdminUser is false.
 */
@Getter
@Setter
@Document(collection = "ROLES")
public class Roles {
	@Id
	private ObjectId _id;
	private String roleName;
	private List<String> roles;
	private boolean isApplication;
	private boolean isDeleted;
	private boolean isAdminUser;
	private String createdById;
	private String createdByName;
	private LocalDateTime createdDate;

	public void setIsApplication(boolean isApplication) {
		this.isApplication = isApplication;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
