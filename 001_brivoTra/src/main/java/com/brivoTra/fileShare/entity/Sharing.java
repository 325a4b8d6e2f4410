package com.brivoTra.fileShare.entity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * One share of a file or folder with one user (user, permission) and the session it belongs to.
 * users holds the users and permissions of a share request ("user", "permission").
 */
@Getter
@Setter
@Document(collection = "SHARING")
public class Sharing {
	@Id
	private ObjectId _id;
	private String user;
	private int permission;
	private List<Map<String, String>> users;
	private String password;
	private LocalDateTime sessionDate;
	private String description;
	private String fileId;
	private String folderId;
	private String subFolderId;
	private String subFolderId1;
	private String subFolderId2;
	private String subFolderId3;
	private String subFolderId4;
	private String subFolderId5;
	private String sessionId;
	private Boolean isDeleted;
}
