package com.brivoTra.notifications;

import lombok.Getter;
import lombok.Setter;

/**
 * A notification as it is pushed to and listed for a user; stored as models.UserNotifications.
 */
@Getter
@Setter
public class Notifications {
	private String documentId;
	private String documentName;
	private Integer pageFrom;
	private Integer pageTo;
	private Integer totalPages;
	private String userId;
	private String userName;
	private String content;
	private String type;
	private boolean isReaded;
	private String createdDate;

	public boolean getIsReaded() {
		return isReaded;
	}
}
