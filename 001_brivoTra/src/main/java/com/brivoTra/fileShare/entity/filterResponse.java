package com.brivoTra.fileShare.entity;

import com.brivoTra.models.FileGroup;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a shared file or folder lies: its application and group path (FileGroup) and the file name.
 */
@Getter
@Setter
public class filterResponse extends FileGroup {
	private String fileName;

	public void setApplicaitonId(String applicationId) {
		setApplicationId(applicationId);
	}
}
