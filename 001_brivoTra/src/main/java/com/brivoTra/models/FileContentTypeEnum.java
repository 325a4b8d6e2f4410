/*
 * Pairs each accepted file extension with a content type and converts in either direction. Each
 * lookup scans values() in declaration order, ignores case and returns the first match, so the
 * order of the constants decides the reverse lookups.
 */
package com.brivoTra.models;

/**
 * File extensions the system accepts and the content type each is stored under.
 */
public enum FileContentTypeEnum {

	PDF("pdf", "application/pdf"),
	DOC("doc", "application/msword"),
	DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
	XLS("xls", "application/vnd.ms-excel"),
	XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
	CSV("csv", "text/csv"),
	TXT("txt", "text/plain"),
	PNG("png", "image/png"),
	/**
	 * JPG maps to "image/jpg" and JPEG to "image/jpeg", so each of those content types leads back
	 * to its own extension.
	 */
	JPG("jpg", "image/jpg"),
	JPEG("jpeg", "image/jpeg"),
	PJPEG("pjpeg", "image/pjpeg"),
	GIF("gif", "image/gif"),
	BMP("bmp", "image/bmp"),
	/**
	 * TIFF and TIF share "image/tiff"; the reverse lookup returns "tiff" because TIFF is declared
	 * first, and swapping the two would change that.
	 */
	TIFF("tiff", "image/tiff"),
	TIF("tif", "image/tiff"),
	HEIC("heic", "image/heic"),
	HEIF("heif", "image/heif"),
	SVG("svg", "image/svg+xml"),
	ICO("ico", "image/x-icon"),
	WEBP("webp", "image/webp"),
	MP4("mp4", "video/mp4"),
	WMV("wmv", "video/x-ms-wmv"),
	FLV("flv", "video/x-flv"),
	AVI("avi", "video/x-msvideo"),
	MOV("mov", "video/quicktime"),
	/**
	 * A Java identifier cannot start with a digit, hence GP3 for "3gp" and _7Z for "7z"; lookups
	 * use the extension string, not the constant name.
	 */
	GP3("3gp", "video/3gpp"),
	WEBM("webm", "video/webm"),
	MKV("mkv", "video/x-matroska"),
	MP3("mp3", "audio/mpeg"),
	WAV("wav", "audio/wave"),
	OGG("ogg", "audio/ogg"),
	AAC("aac", "audio/aac"),
	FLAC("flac", "audio/flac"),
	AMR("amr", "audio/amr"),
	/**
	 * MSG uses the generic "application/octet-stream", so the reverse lookup of that content type
	 * yields "msg".
	 */
	MSG("msg", "application/octet-stream"),
	EML("eml", "message/rfc822"),
	HTML("html", "text/html"),
	JSON("json", "application/json"),
	XML("xml", "application/xml"),
	JS("js", "text/javascript"),
	CSS("css", "text/css"),
	ZIP("zip", "application/zip"),
	GZ("gz", "application/gzip"),
	_7Z("7z", "application/x-7z-compressed"),
	TAR("tar", "application/x-tar"),
	RAR("rar", "application/vnd.rar");

	private String extension;

	private String contentType;

	private FileContentTypeEnum(String extension, String contentType) {
		this.extension = extension;
		this.contentType = contentType;
	}

	public String getExtension() {
		return extension;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Content type of a file, found by the extension of its name; null if the extension is not supported.
	 */
	public static String getContentTypeByFileName(String fileName) {
		// A name without a dot, such as "README", has no extension and returns null.
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return null;
		}
		// Only the text after the last dot counts: "report.final.PDF" gives "PDF", which matches
		// PDF ignoring case and returns "application/pdf". A trailing dot gives an empty extension
		// and so null.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (FileContentTypeEnum type : values()) {
			if (type.extension.equalsIgnoreCase(extension)) {
				return type.contentType;
			}
		}
		return null;
	}

	/**
	 * Extension that belongs to a content type (the first one listed); null if the content type is not supported.
	 */
	public static String getFileExtentionByContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (FileContentTypeEnum type : values()) {
			// For example "image/tiff" returns "tiff", and "IMAGE/PNG" returns "png".
			if (type.contentType.equalsIgnoreCase(contentType)) {
				return type.extension;
			}
		}
		return null;
	}
}
