package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Header, body and attachment names of an Outlook .msg or .eml mail.
 */
@Getter
@Setter
public class MsgFileData {
	private String documentId;
	private String from;
	private String fromName;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String time;
	private String htmlBody;
	private List<String> attachmentNames;
}
