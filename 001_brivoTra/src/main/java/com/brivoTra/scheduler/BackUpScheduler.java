package com.brivoTra.scheduler;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup schedule: cron time, the storage type to back up (DataBaseTypeEnum code) and its
 * status (SwitchEnnum code; only started schedules run).
 */
@Getter
@Setter
@Document(collection = "BACKUP_SCHEDULER")
public class BackUpScheduler {
	@Id
	private String id;
	private String name;
	private String description;
	private Integer dataBase;
	private String cronTime;
	private Integer status;
	private boolean isDeleted;
}
