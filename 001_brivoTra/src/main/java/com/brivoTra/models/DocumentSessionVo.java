/*
 * One document of a viewing session as sent to the client. It holds its name, type, position,
 * thumbnail data or path, and flags for download, print, mail, annotations and loading.
 */
package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocumentSessionVo {
	private String sessionId;
	private String documentName;
	private Integer position;
	private String documentType;
	private byte[] thumbnail;
	private String thumbnailPath;
	private boolean downloadRequired;
	private boolean printEnable;
	private boolean sendEmailEnable;
	private boolean annotationsEnabled;
	private boolean loaded;
}
