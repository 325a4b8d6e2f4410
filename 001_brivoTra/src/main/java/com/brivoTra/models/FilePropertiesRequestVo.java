/*
 * Request naming the files, groups and subgroups whose properties are wanted.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FilePropertiesRequestVo {
	private List<String> fileIds;
	private List<String> groupIds;
	private List<String> subGroupIds;
}
