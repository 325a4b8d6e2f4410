/*
 * The roles given to one user, keyed by that user's id; UserManagerDaoImpl keeps one such map per
 * userId.
 */
package com.brivoTra.userManager;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * The roles (ids and names) given to a user.
 */
@Getter
@Setter
@Document(collection = "USER_ROLE_MAP")
public class UserRoleMap {
	@Id
	private ObjectId _id;
	private String userId;
	private List<String> roleIds;
	private List<String> roleName;
}
