/*
 * Describes one stored file: its account, stored and original names, size and type, group and
 * subgroup placement, template ids, tags, OCR text, upload date and version number.
 */
package com.brivoTra.models;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Metadata of a stored file, embedded in {@link MainFIleData} as fileMetaData.
 */
@Getter
@Setter
public class FileMetaData {
	private String accountName;
	private String fileName;
	private String orgFileName;
	private long fileSize;
	private String fileType;
	private String barcodeTemplateId;
	private String ocrTemplateId;
	private String groupId;
	private String groupName;
	private String subGroupId;
	private String subGroupName;
	private List<String> tags;
	private List<String> metatags;
	private String ocrText;
	private Date uploadedDate;
	private Integer versionNumber;
}
