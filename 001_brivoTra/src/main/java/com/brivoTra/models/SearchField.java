package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One column filter of the audit log search: a value or range (searchValue1, searchValue2) or options.
 */
@Getter
@Setter
public class SearchField {
	private String columnName;
	private String columnType;
	private String condition;
	private String searchValue1;
	private String searchValue2;
	private List<String> filterOptions;
}
