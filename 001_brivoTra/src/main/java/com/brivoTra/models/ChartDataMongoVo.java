package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the dashboard's $group aggregations on MAIN_FILE_DATA
 * (the fields of the group's _id, which the aggregation result lifts to the top level, and count).
 */
@Getter
@Setter
public class ChartDataMongoVo {
	private String application;
	private Integer day;
	private String fileType;
	private Integer count;
}
