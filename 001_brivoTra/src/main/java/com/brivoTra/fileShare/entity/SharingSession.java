package com.brivoTra.fileShare.entity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

import lombok.Getter;
import lombok.Setter;

/**
 * The session behind a share link: the shared file or folder, its users ("user", "permission"),
 * password and validity. The folder ids and the user list are stored under the names the share
 * queries read (subGroupId..., users).
 */
@Getter
@Setter
@Document(collection = "SHARING_SESSION")
public class SharingSession {
	@Id
	private ObjectId _id;
	private String fileId;
	private String folderId;
	@Field("subGroupId")
	private String subFolderId;
	@Field("subGroupId1")
	private String subFolderId1;
	@Field("subGroupId2")
	private String subFolderId2;
	@Field("subGroupId3")
	private String subFolderId3;
	@Field("subGroupId4")
	private String subFolderId4;
	@Field("subGroupId5")
	private String subFolderId5;
	@Field("users")
	private List<Map<String, String>> userList;
	private String password;
	private LocalDateTime startDate;
	private LocalDateTime expirationDate;
	private boolean isDeleted;
}
