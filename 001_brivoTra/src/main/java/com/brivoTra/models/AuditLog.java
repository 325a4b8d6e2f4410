/*
 * One audit row: what was done, to which document, by whom and when.
 */
package com.brivoTra.models;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuditLog {
	private String description;
	private String documentName;
	private String userName;
	private LocalDateTime modifiedDate;
}
