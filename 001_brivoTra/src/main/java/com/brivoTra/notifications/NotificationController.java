/*
 * Exposes the notification REST endpoints and hands each request to NotificationService, which
 * stores notifications in MongoDB and pushes new ones over a messaging topic. Creating a
 * notification saves it and then broadcasts it. Listing returns only the unread entries for a user
 * name, the update call marks those same entries read, and deletion removes by document id.
 */
package com.brivoTra.notifications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NotificationController {
	
	@Autowired
	private NotificationService notificationService;

	@PostMapping("/notify")
	public String getNotification(@RequestBody Notifications notifications) {
		// The reply text is fixed, because the service's outcome is never checked here.
		notificationService.sendAndSaveNotification(notifications);
		return "Notifications successfully sent to browser !";
	}

	@GetMapping("/getListofNotification")
	public List<Notifications> getRemainingNotification(@RequestParam("userName") String userName) {
		return notificationService.getListOfNotification(userName);		
	}
	
	@GetMapping("/updateNotification")
	public void updateNotification(@RequestParam("userName") String userName) {
		 notificationService.updateNotification(userName);
	}
	
	@DeleteMapping("/deleteNotification")
	public ResponseEntity<Map<String, String>> deleteNotification(@RequestParam("documentId") String documentId) {
		notificationService.deleteNotification(documentId);
			// The message is wrapped in a map so the client receives a JSON object rather than
			// bare text.
			Map<String, String> response = new HashMap<>();
			response.put("message", "Notification deleted successfully.");
			return ResponseEntity.ok(response);
	}
	
}
