package com.brivoTra.models;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Backup request sent over Kafka (topic backupdocument).
 */
@Getter
@Setter
public class BackUpMetadata {
	private String jobidentity;
	private Integer backuptype;
	private Date fromDate;
}
