/*
 * Follows one notification from the /notify endpoint to a STOMP subscriber on the user's own
 * topic, then through listing, marking read and deletion. A WebSocket STOMP session subscribes to
 * /topic/notification followed by the user name and collects the frames into a queue. Only after
 * its own probe comes back does the test post the notification, so the push arrives while the
 * subscription is active. Afterwards the stored UserNotifications record is checked directly in
 * Mongo.
 */
package com.brivoTra.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.UserNotifications;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class NotificationJobsTest extends DocumentTestBase {

	@Test
	void notificationIsStoredPushedListedReadAndDeleted() throws Exception {
		String user = unique("reader");
		// The topic is per user: the user name is appended with no separator.
		String topic = "/topic/notification" + user;
		WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
		// With Jackson conversion, frames arrive as maps, matching getPayloadType below.
		client.setMessageConverter(new MappingJackson2MessageConverter());
		StompSession session = client.connect("ws://127.0.0.1:" + PORT + "/socket/websocket", new StompSessionHandlerAdapter() {
		}).get(10, TimeUnit.SECONDS);
		// Frames are handled on the client's own threads, so they are handed over through a
		// thread-safe blocking queue.
		BlockingQueue<Map<?, ?>> received = new LinkedBlockingQueue<>();
		session.subscribe(topic, new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return Map.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add((Map<?, ?>) payload);
			}
		});
		// the subscription is in place once a message sent to the topic comes back
		Map<?, ?> probe = null;
		// The loop makes up to 50 tries of 200 ms each, about 10 seconds in all. It resends the
		// probe because a message sent before the subscription registers never reaches it.
		for (int i = 0; i < 50 && probe == null; i++) {
			session.send(topic, Map.of("content", "probe"));
			probe = received.poll(200, TimeUnit.MILLISECONDS);
		}
		// Drops probe echoes already queued; any that arrive later are skipped by content below.
		received.clear();

		Map<String, Object> notification = Map.of("documentId", "doc-1", "documentName", "scan.pdf", "userName", user,
				"content", "OCR done", "type", "OCR", "pageFrom", 1, "pageTo", 2, "totalPages", 2);
		assertEquals("Notifications successfully sent to browser !",
				call(HttpMethod.POST, "/notify", notification, String.class).getBody());
		Map<?, ?> pushed = received.poll(10, TimeUnit.SECONDS);
		// Late probe echoes can still come in, so frames are taken until one carries the
		// notification's content or a 10 second poll returns null.
		while (pushed != null && !"OCR done".equals(pushed.get("content"))) {
			pushed = received.poll(10, TimeUnit.SECONDS);
		}
		assertEquals("doc-1", pushed.get("documentId"));
		session.disconnect();

		// Only unread notifications are listed, each with a createdDate filled in by the service.
		List<Map<String, Object>> listed = list(call(HttpMethod.GET, "/getListofNotification?userName={u}", null, List.class, user).getBody());
		assertEquals(1, listed.size());
		assertEquals("scan.pdf", listed.get(0).get("documentName"));
		assertTrue(listed.get(0).get("createdDate") != null);

		// Marking read keeps the record but removes it from the list, as the isReaded check below
		// shows.
		call(HttpMethod.GET, "/updateNotification?userName={u}", null, Void.class, user);
		assertEquals(0, call(HttpMethod.GET, "/getListofNotification?userName={u}", null, List.class, user).getBody().size());
		Query byUser = new Query(Criteria.where("userName").is(user));
		assertTrue(mongo.findOne(byUser, UserNotifications.class).getIsReaded());

		// Deletion is keyed by document id and removes this user's record.
		call(HttpMethod.DELETE, "/deleteNotification?documentId=doc-1", null, Map.class);
		assertEquals(0, mongo.count(byUser, UserNotifications.class));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return (List<Map<String, Object>>) value;
	}
}
