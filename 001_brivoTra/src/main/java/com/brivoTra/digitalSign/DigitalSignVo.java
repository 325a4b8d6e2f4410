/*
 * Mutable holder for a signing request's fields, with Lombok accessors and no validation or links
 * between fields.
 */
package com.brivoTra.digitalSign;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request form of DigitalSign.
 */
@Getter
@Setter
public class DigitalSignVo {
	private String sessionId;
	/**
	 * Boxed Boolean, so an absent value is null rather than false.
	 */
	private Boolean enableOrder;
	private String identity;
	private List<DigitalSignUser> usersList;
	private List<String> userIdList;
	private String docId;
	private String digiSignId;
	private Boolean isEnveloped;
}
