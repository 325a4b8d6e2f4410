/*
 * Exposes the backup schedules over HTTP under /schedule, passing each request straight to
 * SchedulerService and returning its result as the response body. Add, switch and a successful
 * delete all reload the Quartz jobs through the service, so the change takes effect before the
 * call returns.
 */
package com.brivoTra.scheduler;

import java.text.ParseException;
import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/schedule")
public class SchedulerController {

	private static final Logger log = LoggerFactory.getLogger(SchedulerController.class);

	@Autowired
	private SchedulerService schedulerService;

	/**
	 * A body with an empty or missing id creates a new schedule. A non-empty id must name an
	 * existing, non-deleted schedule, or the service throws IllegalArgumentException. Either way
	 * the schedule is saved as started.
	 */
	@RequestMapping(value = "/add", method = RequestMethod.POST)
	public void saveOrUpdateUser(@RequestBody SchedulerVo schedulerVo) throws ParseException, SchedulerException {
		log.info("Save scheduler controller method has been called {}", schedulerVo.getId());
		schedulerService.saveScheduler(schedulerVo);

	}

	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public List<SchedulerVo> getSchedulerList() {
		// Skip 0 and limit 0 mean no offset and no limit, so every non-deleted schedule is
		// returned.
		return schedulerService.getScheduler(0, 0);

	}

	@RequestMapping(value = "/getBySkipLimit", method = RequestMethod.GET)
	public List<SchedulerVo> getSchedulerListBySkipLimit(@RequestParam(value = "skip", required = false) Integer skip,@RequestParam(value = "limit", required = false) Integer limit) {
		// Both parameters are optional; a missing one arrives as null and the DAO treats it as 0.
		// For example, skip=10&limit=5 returns at most five schedules, starting from the eleventh
		// in MongoDB's order.
		return schedulerService.getScheduler(skip, limit);

	}

	@RequestMapping(value = "/switch", method = RequestMethod.GET)
	public void switchtheProcess(@RequestParam("jobid") String id, @RequestParam("key") Integer key)
			throws ParseException, SchedulerException {
		// key becomes the schedule's stored status without any check; after the reload, only
		// status 1 keeps the job registered.
		schedulerService.switchtheProcess(id, key);

	}

	@RequestMapping(value = "/delete", method = RequestMethod.GET)
	public void deleteScheduler(@RequestParam("id") String id) throws ParseException, SchedulerException {
		// This is a soft delete. An unknown or already deleted id is logged and ignored, with no
		// error.
		schedulerService.deleteSchedule(id);

	}

	@RequestMapping(value = "/getbyId", method = RequestMethod.GET)
	public SchedulerVo getSchedulerById(@RequestParam("id") String id) {
		// Returns null, and so an empty body, when no non-deleted schedule has this id.
		return schedulerService.getShedulerById(id);

	}
	
	@RequestMapping(value = "/getSchedulerBackupStatus", method = RequestMethod.GET)
	public BackupStatusVo getSchedulerBackupStatus(@RequestParam("id") String id) {
		// The status record is looked up by the same id as the schedule and ignores the deleted
		// flag.
		return schedulerService.getScheduleBackupStatus(id);

	}



}
