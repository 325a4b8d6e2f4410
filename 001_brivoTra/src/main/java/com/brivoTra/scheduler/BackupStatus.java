package com.brivoTra.scheduler;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * Status of the backup run of a schedule (same id as the schedule), written by the backup processing.
 */
@Getter
@Setter
@Document(collection = "BACKUP_STATUS")
public class BackupStatus {
	@Id
	private String id;
	private String sizeOfDate;
	private Date startDate;
	private String status;
}
