/*
 * Sheets of a split spreadsheet with their shared style and the file size.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExcelSheetDetailsVo {
	private List<SplittedFilesDetail> sheets;
	private String style;
	private float fileSize;
}
