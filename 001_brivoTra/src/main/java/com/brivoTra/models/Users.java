package com.brivoTra.models;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A login user or an application account (isApplication), with the authorities (roles) and the
 * role ids given to it. isAdminUser is also read directly as a field.
 */
@Getter
@Setter
@Document(collection = "USERS")
public class Users {
	@Id
	private ObjectId _id;
	private String username;
	private String password;
	private String email;
	private List<String> roles;
	private List<String> roleIds;
	public boolean isAdminUser;
	private boolean isApplication;
	private boolean isDeleted;
	private boolean externalUser;
	private String createdById;
	private String createdByName;
	private LocalDateTime createdDate;

	public boolean getIsAdminUser() {
		return isAdminUser;
	}

	public void setIsAdminUser(boolean isAdminUser) {
		this.isAdminUser = isAdminUser;
	}

	public void setIsApplication(boolean isApplication) {
		this.isApplication = isApplication;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
