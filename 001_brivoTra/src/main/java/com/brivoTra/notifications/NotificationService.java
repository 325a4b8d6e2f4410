/*
 * Connects controller calls to NotificationDaoImpl by copying fields between the Notifications
 * transfer object and the stored UserNotifications document. A new notification is saved first and
 * then pushed to a per-user topic through SimpMessagingTemplate. Reads convert stored documents
 * back and turn the creation date into text. Marking read reuses the unread query, so it touches
 * the same documents a listing would return.
 */
package com.brivoTra.notifications;

import com.brivoTra.dateutilis.DateUtilis;
import com.brivoTra.models.UserNotifications;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class NotificationService {

	private static Logger log = LoggerFactory.getLogger(NotificationService.class);

	@Autowired
	private SimpMessagingTemplate template;

	@Autowired
	private NotificationDaoImpl notificationDaoImpl;

	public void sendAndSaveNotification(Notifications notifications) {
		
		// A null argument is logged and ignored, so nothing is saved or sent.
		if (notifications == null) 
		{
			log.error("Notification object is null. Cannot send notification.");
			return;
		}

		log.info("Saving & Sending Notification: {}", notifications);
		
		notificationDaoImpl.saveNotification(getNotifications(notifications));
		// The user name is appended with no separator, so user "alice" receives on
		// "/topic/notificationalice"; subscribers must build the destination the same way.
		template.convertAndSend("/topic/notification"+notifications.getUserName(), notifications);
	}
	
	public List<Notifications> getListOfNotification(String userName)
	{
		List<UserNotifications> userNotification=notificationDaoImpl.getListofNotification(userName);
		List<Notifications> notificationList=new ArrayList<Notifications>();
		for(UserNotifications values:userNotification)
		{
			Notifications notify=new Notifications();
			notify.setDocumentId(values.getDocumentId());
			notify.setDocumentName(values.getDocumentName());
			notify.setPageFrom(values.getPageFrom());
			notify.setPageTo(values.getPageTo());
			notify.setTotalPages(values.getTotalPages());
			notify.setUserId(values.getUserId());
			notify.setUserName(values.getUserName());
			notify.setContent(values.getContent());
			notify.setType(values.getType());
			notify.setReaded(values.getIsReaded());
			notify.setCreatedDate(DateUtilis.getStrDateFromDate("yyyy-MM-dd HH:mm",values.getCreatedDate()));
			notificationList.add(notify);
		}
		return notificationList;
	}

	public void updateNotification(String userName) {
		
		List<UserNotifications> userNotification=notificationDaoImpl.getListofNotification(userName);
		for(UserNotifications values :userNotification)
		{
			// Each document is saved back one at a time, which costs one database write per unread
			// notification.
			values.setReaded(true);
			notificationDaoImpl.saveNotification(values);
		}
		
	}
	
	public boolean deleteNotification(String documentId)
	{
		notificationDaoImpl.deleteNotification(documentId);
		// Returns true whether or not a matching document existed.
		return true;
	}

	private UserNotifications getNotifications(Notifications notification) {

		UserNotifications usernotification = new UserNotifications();
		usernotification.setDocumentId(notification.getDocumentId());
		usernotification.setDocumentName(notification.getDocumentName());
		usernotification.setPageFrom(notification.getPageFrom());
		usernotification.setPageTo(notification.getPageTo());
		usernotification.setTotalPages(notification.getTotalPages());
		usernotification.setUserId(notification.getUserId());
		usernotification.setUserName(notification.getUserName());
		usernotification.setContent(notification.getContent());
		usernotification.setType(notification.getType());
		usernotification.setReaded(notification.getIsReaded());
		// The creation time is always set to the server's current time; any createdDate on the
		// incoming object is not copied.
		usernotification.setCreatedDate(new Date());
		return usernotification;
	}
}
