/*
 * Lists the file extensions that support drawing, each enum constant holding its lowercase
 * extension string.
 */
package com.brivoTra.models;

public enum DrawingFileTypeEnum {

	PDF("pdf"), BMP("bmp"), TIFF("tiff"), PNG("png"), JPG("jpg"), JPEG("jpeg"), PJPEG("pjpeg"), GIF("gif");
    
	private String fileType;

    DrawingFileTypeEnum(String fileType) {
		this.fileType = fileType;
	}
    
    public String getFileType() {
		return fileType;
	}

	/**
	 * Scans all constants case-insensitively, so "PNG" returns true, "svg" false, and null false.
	 */
	public static boolean getDrawingAvailableForGivenFileType(String fileType) {
		for (DrawingFileTypeEnum drawingFileTypeEnum : DrawingFileTypeEnum.values()) {
			if (drawingFileTypeEnum.getFileType().equalsIgnoreCase(fileType)) {
				return true;
			}
		}
		return false;
	}
}
