package com.brivoTra.models;

import org.springframework.data.mongodb.core.mapping.Field;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the dashboard's $group aggregations on MAIN_FILE_DATA:
 * {_id: {application, day} | {application} | {fileType}, count}.
 */
@Getter
@Setter
public class ChartDataMongoVo {
	@Field("_id.application")
	private String application;
	@Field("_id.day")
	private Integer day;
	@Field("_id.fileType")
	private String fileType;
	private Integer count;
}
