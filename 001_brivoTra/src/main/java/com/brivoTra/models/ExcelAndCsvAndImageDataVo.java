/*
 * Viewer content for a spreadsheet, CSV or image: sheet names and data with styles, plain data, or
 * raw image bytes with their content type.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExcelAndCsvAndImageDataVo {
	private List<String> sheetNames;
	private Integer totalSheets;
	private List<String> sheetDatas;
	private String styles;
	private String data;
	private byte[] imageData;
	private String contentType;
}
