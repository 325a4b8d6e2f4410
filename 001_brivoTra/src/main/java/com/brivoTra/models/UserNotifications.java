/*
 * Stored notification for one user about a document. It holds an optional page range out of a
 * total, content, type, a read flag and a creation time.
 */
package com.brivoTra.models;

import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored notification of a user (notifications.Notifications is its pushed form).
 */
@Getter
@Setter
@Document(collection = "USER_NOTIFICATIONS")
public class UserNotifications {
	@Id
	private ObjectId _id;
	private String documentId;
	private String documentName;
	/**
	 * Page fields are Integer objects, so they stay null when a notification concerns no pages.
	 */
	private Integer pageFrom;
	private Integer pageTo;
	private Integer totalPages;
	private String userId;
	private String userName;
	private String content;
	private String type;
	private boolean isReaded;
	private Date createdDate;

	/**
	 * Exposes the read flag under the property name isReaded, alongside Lombok's accessor for the
	 * boolean field.
	 */
	public boolean getIsReaded() {
		return isReaded;
	}
}
