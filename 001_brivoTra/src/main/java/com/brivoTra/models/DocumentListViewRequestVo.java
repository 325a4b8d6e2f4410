/*
 * Document list request: a free-text search, column filters and an optional set of document ids.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocumentListViewRequestVo {
	private String searchValue;
	private List<FilterVO> filterVos;
	private List<String> documentIds;
}
