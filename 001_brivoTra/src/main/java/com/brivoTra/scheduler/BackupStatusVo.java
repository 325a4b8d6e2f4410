/*
 * Mirrors the four fields of the BackupStatus document, without its MongoDB mapping.
 */
package com.brivoTra.scheduler;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackupStatusVo {
	private String id;
	private String sizeOfDate;
	private Date startDate;
	private String status;
}
