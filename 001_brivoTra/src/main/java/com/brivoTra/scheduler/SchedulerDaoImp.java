/*
 * Reads and writes BackUpScheduler documents in MongoDB and reads BackupStatus documents. The
 * schedule list and by-id queries leave out documents whose isDeleted is true, which is how the
 * service's soft delete hides them. ne(true) also matches documents that have no isDeleted field.
 */
package com.brivoTra.scheduler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class SchedulerDaoImp {


	private static final Logger log = LoggerFactory.getLogger(SchedulerDaoImp.class);


	@Autowired
	private MongoOperations mongoOperations;
	
	
	/**
	 * save inserts when the id is null, assigning one, and otherwise replaces the whole document,
	 * so callers pass the full loaded object.
	 */
	public void saveSchedule( BackUpScheduler backUpScheduler) {
		mongoOperations.save(backUpScheduler);
		log.info("Backup schedular : {}",backUpScheduler);
	}
	
	public List<BackUpScheduler> getScheduleList(Integer skip, Integer limit){
		// Missing skip or limit means no offset and no limit
		Query query = new Query(Criteria.where("isDeleted").ne(true)).skip(skip != null ? skip : 0)
				.limit(limit != null ? limit : 0);
		return  mongoOperations.find(query, BackUpScheduler.class);
	}
	
	/**
	 * Feeds the Quartz reload: only status 1 and not deleted, so a stopped schedule is skipped.
	 */
	public List<BackUpScheduler> getScheduleListWithOutStop(){
		Query query = new Query(Criteria.where("status").is(1).and("isDeleted").ne(true));
		return  mongoOperations.find(query, BackUpScheduler.class);
	}
	
	/**
	 * Returns null both for a missing id and for a soft-deleted one, so deleted schedules cannot
	 * be edited or switched.
	 */
	public BackUpScheduler  getBackShedularById(String id) {
		Query query = new Query(Criteria.where("_id").is(id).and("isDeleted").ne(true));
		return  mongoOperations.findOne(query, BackUpScheduler.class);
	}
	
	public BackupStatus  getScheduleBackupStatus(String id) {
		Query query = new Query(Criteria.where("_id").is(id));
		return  mongoOperations.findOne(query, BackupStatus.class);
	}
	
	/**
	 * This permanently removes the schedule document, whatever its isDeleted value, and returns
	 * nothing.
	 */
	public void  getSchedule(String id) {
		Query query = new Query(Criteria.where("_id").is(id));
		 mongoOperations.remove(query,BackUpScheduler.class);
	}

}
