/*
 * Request to mail the document at a given position of a session, with address, subject and body.
 */
package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailRequest {
	private String sessionId;
	private int position;
	private String toAddress;
	private String subject;
	private String content;
}
