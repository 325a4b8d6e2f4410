/*
 * Creates two backup schedules over HTTP, each with a Quartz cron that fires every second. It
 * checks that both are registered as Quartz jobs keyed by schedule id and that both publish
 * messages carrying that id. It then clears Quartz and reruns the startup listener to show that
 * started schedules are registered again. Finally it switches one schedule off, deletes the other,
 * and reads a run status back by schedule id.
 */
package com.brivoTra.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.applicationstartup.ApplicationStartup;
import com.brivoTra.upload.UploadTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/** Backup schedules fire through Quartz to Kafka's backupdocument topic (the broker .ci/run starts on :9092). */
class BackupScheduleJobsTest extends UploadTestBase {

	/**
	 * Quartz cron fields are seconds, minutes, hours, day of month, month, day of week and year.
	 * Here "?" leaves day of week open, so the job fires each second.
	 */
	private static final String EVERY_SECOND = "* * * * * ? *";

	@Autowired
	private SchedulerFactoryBean schedulerFactory;

	@Autowired
	private ApplicationStartup startup;

	@Test
	void startedSchedulesFireToKafkaAndStoppedOrDeletedOnesAreDropped() throws Exception {
		// Kafka publishing is switched on first, because the schedules' messages are looked for on
		// the backupdocument topic below.
		setting("isKafkaEnabled", true);
		Scheduler quartz = schedulerFactory.getScheduler();
		String firstName = unique("nightly");
		String secondName = unique("weekly");
		add(firstName);
		add(secondName);
		// The service assigns schedule ids, so they are found by the unique names.
		List<Map<String, Object>> schedules = list(call(HttpMethod.GET, "/schedule/get", null, List.class).getBody());
		String first = idOf(schedules, firstName);
		String second = idOf(schedules, secondName);
		// A limit of 1 caps the page at one entry however many schedules are stored.
		assertEquals(1, call(HttpMethod.GET, "/schedule/getBySkipLimit?skip=0&limit=1", null, List.class).getBody().size());
		Map<?, ?> byId = call(HttpMethod.GET, "/schedule/getbyId?id={i}", null, Map.class, first).getBody();
		assertEquals("MongoDB", byId.get("dataBase"));
		assertEquals(EVERY_SECOND, byId.get("cronTime"));

		// both stay registered and both fire
		assertTrue(quartz.checkExists(new JobKey(first)) && quartz.checkExists(new JobKey(second)));
		assertTrue(kafkaMessageWith("backupdocument", "\"jobidentity\":\"" + first + "\""));
		assertTrue(kafkaMessageWith("backupdocument", "\"jobidentity\":\"" + second + "\""));

		// at start every started schedule is registered
		quartz.clear();
		// The listener is invoked directly with a null event to repeat its start-up registration
		// on the emptied scheduler.
		startup.onApplicationEvent(null);
		assertTrue(quartz.checkExists(new JobKey(first)) && quartz.checkExists(new JobKey(second)));

		// key=0 switches the schedule off, which unschedules that job and leaves the other
		// registered.
		call(HttpMethod.GET, "/schedule/switch?jobid={i}&key=0", null, Void.class, first);
		assertFalse(quartz.checkExists(new JobKey(first)));
		assertTrue(quartz.checkExists(new JobKey(second)));
		call(HttpMethod.GET, "/schedule/delete?id={i}", null, Void.class, second);
		assertFalse(quartz.checkExists(new JobKey(second)));
		assertTrue(list(call(HttpMethod.GET, "/schedule/get", null, List.class).getBody()).stream()
				.noneMatch(s -> second.equals(s.get("id"))));

		// the backup consumer writes the status of a run under the schedule's id
		BackupStatus status = new BackupStatus();
		status.setId(first);
		status.setStatus("Completed");
		mongo.save(status);
		assertEquals("Completed", call(HttpMethod.GET, "/schedule/getSchedulerBackupStatus?id={i}", null, Map.class, first)
				.getBody().get("status"));
	}

	private void add(String name) {
		call(HttpMethod.POST, "/schedule/add", Map.of("name", name, "description", name + " backup", "dataBase", "MongoDB",
				"cronTime", EVERY_SECOND), Void.class);
	}

	private static String idOf(List<Map<String, Object>> schedules, String name) {
		// findFirst().get() throws when no schedule carries the name.
		return (String) schedules.stream().filter(s -> name.equals(s.get("name"))).findFirst().get().get("id");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return (List<Map<String, Object>>) value;
	}
}
