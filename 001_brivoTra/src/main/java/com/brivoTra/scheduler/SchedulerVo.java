package com.brivoTra.scheduler;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup schedule as the client sends and reads it; dataBase is the storage type's description.
 */
@Getter
@Setter
public class SchedulerVo {
	private String id;
	private String name;
	private String description;
	private String dataBase;
	private String cronTime;
	private Integer status;
}
