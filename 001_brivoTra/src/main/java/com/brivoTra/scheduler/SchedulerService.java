/*
 * Turns schedule requests into stored BackUpScheduler documents and keeps the Quartz scheduler in
 * step with them. Each successful save, switch or delete first writes the document and then calls
 * schedularSetUp. schedularSetUp reloads the started, non-deleted schedules from MongoDB and
 * registers one job per schedule, so the write must come first for the change to be seen. Cron
 * input is checked, and its day-of-week field is turned into a number, before saving. Reads map
 * documents to SchedulerVo or BackupStatusVo and translate the database code back to its
 * description.
 */
package com.brivoTra.scheduler;

import com.brivoTra.configurations.QuartzConfiguration;
import com.brivoTra.ennum.DataBaseTypeEnum;
import com.brivoTra.ennum.SwitchEnnum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

@Service
public class SchedulerService {

	@Autowired
	private SchedulerDaoImp schedulerDaoImp;

	@Autowired
	private QuartzConfiguration quartzConfiguration;

	@Autowired
	private SchedulerFactoryBean scheduleProcess;

	private static Logger logger = LoggerFactory.getLogger(SchedulerService.class);

	public void saveScheduler(SchedulerVo schedulerVo) throws ParseException, SchedulerException {
		logger.info("SaveSchedular service method has been called {}", schedulerVo.getId());
		BackUpScheduler scheduler = new BackUpScheduler();
		// A null or empty id creates a new document. Otherwise the loaded document is updated in
		// place, so fields not set below keep their stored values.
		if (schedulerVo.getId() != null && !schedulerVo.getId().equals("")) {
			scheduler = schedulerDaoImp.getBackShedularById(schedulerVo.getId());
			if (scheduler == null) {
				throw new IllegalArgumentException("No schedule found for the id " + schedulerVo.getId());
			}
		}
		scheduler.setName(schedulerVo.getName());
		scheduler.setDescription(schedulerVo.getDescription());
		scheduler.setDataBase(DataBaseTypeEnum.getCodeByDescription(schedulerVo.getDataBase()));
		// Conversion runs before the save, so an invalid expression throws and nothing is written.
		scheduler.setCronTime(convertToValidCronExpression(schedulerVo.getCronTime()));
		// Saving always marks the schedule started and not deleted, so editing a stopped schedule
		// starts it again.
		scheduler.setStatus(SwitchEnnum.START.getCode());
		scheduler.setDeleted(false);

		schedulerDaoImp.saveSchedule(scheduler);
		schedularSetUp();
		// getId is read after the save, which fills in the id of a new document.
		logger.info("Schedular saved successfully for the id {}", scheduler.getId());
	}

	public List<SchedulerVo> getScheduler(Integer skip, Integer limit) {

		// A null skip or limit is passed through unchanged; the DAO turns it into 0.
		List<BackUpScheduler> schedulers = schedulerDaoImp.getScheduleList(skip, limit);
		List<SchedulerVo> schedulerVos = new ArrayList<>();
		for (BackUpScheduler scheduler : schedulers) {
			SchedulerVo schedulerVo = new SchedulerVo();
			schedulerVo.setId(scheduler.getId());
			schedulerVo.setName(scheduler.getName());
			schedulerVo.setDescription(scheduler.getDescription());
			schedulerVo.setCronTime(scheduler.getCronTime());
			schedulerVo.setDataBase(DataBaseTypeEnum.getDescriptionByCode(scheduler.getDataBase()));
			schedulerVo.setStatus(scheduler.getStatus());
			schedulerVos.add(schedulerVo);
		}

		return schedulerVos;
	}

	public void switchtheProcess(String id, Integer key) throws ParseException, SchedulerException {

		BackUpScheduler schedular = schedulerDaoImp.getBackShedularById(id);
		if (schedular == null) {
			throw new IllegalArgumentException("No schedule found for the id " + id);
		}
		// The value is not checked against SwitchEnnum; any value other than 1 drops the schedule
		// from the reload query.
		schedular.setStatus(key);
		schedulerDaoImp.saveSchedule(schedular);
		schedularSetUp();

	}

	/**
	 * synchronized so that two requests cannot interleave one call's clear with another call's
	 * registrations on the shared Quartz scheduler.
	 */
	public synchronized void schedularSetUp() throws ParseException, SchedulerException {
		List<BackUpScheduler> schedulers = schedulerDaoImp.getScheduleListWithOutStop();
		// start afresh once, so every started schedule stays registered and stopped or deleted ones are dropped
		scheduleProcess.getScheduler().clear();

		// With no started schedules, the scheduler is left cleared with no jobs and is not started
		// here.
		if (schedulers != null && !schedulers.isEmpty()) {
			for (BackUpScheduler schedule : schedulers) {
				// Each job gets the current time plus the schedule's id, database code and
				// description. An exception from one scheduleJob ends the loop, leaving later
				// schedules unregistered until the next reload.
				Date date = new Date();
				JobDetail jobdetail = quartzConfiguration.jobDetail(schedule.getId(), date, schedule.getDataBase(),
						schedule.getId(), schedule.getDescription());
				Trigger trigger = quartzConfiguration.trigger(schedule.getCronTime());

				Scheduler schedular = scheduleProcess.getScheduler();
				schedular.scheduleJob(jobdetail, trigger);
				schedular.start();

			}
			scheduleProcess.start();
			logger.info("Scheduler started successfully.");
		} else {
			logger.info("No backup schedule to process.");
		}

	}

	public void deleteSchedule(String id) throws ParseException, SchedulerException {

		BackUpScheduler scheduler = schedulerDaoImp.getBackShedularById(id);
		// Missing and already deleted ids are treated alike, and the reload is skipped.
		if (scheduler == null) {
			logger.info("No schedule found to delete for the id {}", id);
			return;
		}
		// The document stays in MongoDB, but the flag hides it from every schedule query and from
		// the reload.
		scheduler.setDeleted(true);
		schedulerDaoImp.saveSchedule(scheduler);
		schedularSetUp();

	}

	public SchedulerVo getShedulerById(String id) {

		BackUpScheduler scheduler = schedulerDaoImp.getBackShedularById(id);
		if (scheduler == null) {
			return null;
		}
		SchedulerVo schedulerVo = new SchedulerVo();
		schedulerVo.setId(scheduler.getId());
		schedulerVo.setName(scheduler.getName());
		schedulerVo.setDescription(scheduler.getDescription());
		schedulerVo.setDataBase(DataBaseTypeEnum.getDescriptionByCode(scheduler.getDataBase()));
		schedulerVo.setCronTime(scheduler.getCronTime());

		return schedulerVo;
	}

	public BackupStatusVo getScheduleBackupStatus(String id) {
		// The BackupStatus document shares its _id with the schedule; the method returns null when
		// there is none.
		BackupStatus backupStatus = schedulerDaoImp.getScheduleBackupStatus(id);
		if (backupStatus != null) {
			BackupStatusVo backupStatusVo = new BackupStatusVo();
			backupStatusVo.setId(backupStatus.getId());
			backupStatusVo.setSizeOfDate(backupStatus.getSizeOfDate());
			backupStatusVo.setStartDate(backupStatus.getStartDate());
			backupStatusVo.setStatus(backupStatus.getStatus());
			return backupStatusVo;
		}
		return null;

	}

	/**
	 * Requires exactly seven Quartz fields separated by single spaces, and rewrites only the day
	 * of week. For example, "0 30 2 ? * MON *" becomes "0 30 2 ? * 2 *". The other fields pass
	 * through unchecked. A null input fails on split, and a doubled space adds an empty field and
	 * so changes the count.
	 */
	private static String convertToValidCronExpression(String invalidCronExpression) throws ParseException {
		// Split the cron expression into its components
		String[] parts = invalidCronExpression.split(" ");

		// Validate the length of the array.
		if (parts.length != 7) {
			throw new IllegalArgumentException("Invalid cron expression: " + invalidCronExpression);
		}
		// Extract the components
		String secounds = parts[0];
		String minutes = parts[1];
		String hours = parts[2];
		String dayOfMonth = parts[3];
		String month = parts[4];
		String dayOfWeek = getDayOfWeek(parts[5]); // Convert weekday abbreviation to number
		String year = parts[6];

		// Construct the valid cron expression
		return String.format("%s %s %s %s %s %s %s", secounds, minutes, hours, dayOfMonth, month, dayOfWeek, year);
	}

	/**
	 * Accepts 1 to 7, ? or an upper-case three-letter name, mapping SUN to 1 through SAT to 7 as
	 * Quartz numbers days. Anything else, such as *, a range, a list or a lower-case name, throws
	 * IllegalArgumentException.
	 */
	private static String getDayOfWeek(String weekday) {
		List<String> daysList = Arrays.asList("1", "2", "3", "4", "5", "6", "7");

		if (daysList.contains(weekday)) {
			return weekday;
		}

		switch (weekday) {
		case "?":
			return "?";
		case "SUN":
			return "1";
		case "MON":
			return "2";
		case "TUE":
			return "3";
		case "WED":
			return "4";
		case "THU":
			return "5";
		case "FRI":
			return "6";
		case "SAT":
			return "7";
		default:
			throw new IllegalArgumentException("Invalid weekday: " + weekday);
		}
	}

}
