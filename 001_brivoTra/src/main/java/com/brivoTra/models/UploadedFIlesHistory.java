package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the dashboard's latest uploads.
 */
@Getter
@Setter
public class UploadedFIlesHistory {
	private int slNo;
	private String application;
	private String owner;
	private String date;
	private String documentName;
}
