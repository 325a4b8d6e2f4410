package com.brivoTra.models;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One filter or sort of a document list: the field, the kind of filter and its value(s).
 */
@Getter
@Setter
public class FilterVO {
	private String name;
	private String fieldName;
	private String filterType;
	private String valueType;
	private String valueAsString;
	private Double valueAsNumber;
	private Date value1;
	private Date value2;
	private Double value3;
	private Double value4;
	private Boolean value5;
	private List<String> values;
}
