/*
 * Checks the cron expressions of the two disposal jobs, then runs the notification scheduler
 * directly on two documents back-dated 60 and 55 days. The older one is moved to the Disposable
 * group with an archive record, and for the younger one a notification to the admin is stored.
 * Restoring the older one through the explorer puts it back in its application and its original
 * group and sub group.
 */
package com.brivoTra.scheduler.disposable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.ArchiveDetails;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.UserNotifications;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class DisposalJobsTest extends DocumentTestBase {

	@Autowired
	private ScheduledTaskHolder scheduledTasks;

	@Autowired
	private NotificationScheduler notificationScheduler;

	@Test
	void disposalJobsRunOnTheirCronsAndRestoreBringsAFileBack() {
		// Each cron task is keyed by its runnable's toString, which for a Spring scheduled method
		// is the class name plus the method name, and mapped to its expression. toMap would throw
		// on two tasks with the same key.
		Map<String, String> crons = scheduledTasks.getScheduledTasks().stream().map(t -> t.getTask())
				.filter(t -> t instanceof CronTask).collect(Collectors.toMap(t -> t.toString(), t -> ((CronTask) t).getExpression()));
		// Spring crons have six fields starting at seconds, so these run daily at 01:00 for
		// notifications and at 01:30 for deletion.
		assertEquals("0 0 1 * * *", crons.get(NotificationScheduler.class.getName() + ".notifyDisposable"));
		assertEquals("0 30 1 * * *", crons.get(AutoDeleteFiles.class.getName() + ".deleteFiles"));

		String app = application(unique("Aging"));
		String old = upload(app, "c1-1001xxkyc", "old.pdf", "%PDF-1.4 old", false);
		String aging = upload(app, "c1-1001yykyc", "aging.pdf", "%PDF-1.4 aging", false);
		// As the assertions below expect, the document 60 days old is disposed of and the one 55
		// days old only raises a notification.
		uploadedDaysAgo(old, 60);
		uploadedDaysAgo(aging, 55);

		// Called directly rather than waiting for the 01:00 run.
		notificationScheduler.notifyDisposable();
		MainFIleData disposed = mongo.findById(old, MainFIleData.class);
		assertEquals("Disposable", disposed.getGroupName());
		assertTrue(disposed.getIsMovedToDisposable());
		// The disposed file leaves its sub group.
		assertNull(disposed.getSubGroupId());
		assertNotNull(mongo.findOne(new Query(Criteria.where("documentId").is(old)), ArchiveDetails.class));
		UserNotifications warning = mongo.findOne(new Query(Criteria.where("documentId").is(aging)), UserNotifications.class);
		assertEquals(ADMIN, warning.getUserName());

		assertEquals("File restored successfully!", call(HttpMethod.POST, "/explorer/restore/{f}", null, String.class, old).getBody());
		MainFIleData restored = mongo.findById(old, MainFIleData.class);
		assertEquals(app, restored.getUserAccountId());
		assertEquals("Harry-Porter", restored.getGroupName());
		assertEquals("Chapter-1", restored.getSubGroupName());
		// The restored file rejoins the sub group the other upload is still in.
		assertEquals(mongo.findById(aging, MainFIleData.class).getSubGroupId(), restored.getSubGroupId());
		assertEquals(Boolean.FALSE, restored.getIsMovedToDisposable());
	}

	private void uploadedDaysAgo(String documentId, int days) {
		// Only the upload date of the record matched by id is changed, in place.
		mongo.updateFirst(new Query(Criteria.where("_id").is(documentId)),
				Update.update("fileMetaData.uploadedDate", Date.from(Instant.now().minus(days, ChronoUnit.DAYS))), MainFIleData.class);
	}
}
