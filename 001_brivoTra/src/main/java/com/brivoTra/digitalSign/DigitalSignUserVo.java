/*
 * Holds the signer fields a client sends, without the stored record's ObjectId or createdUserId.
 */
package com.brivoTra.digitalSign;

import lombok.Getter;
import lombok.Setter;

/**
 * Request form of DigitalSignUser.
 */
@Getter
@Setter
public class DigitalSignUserVo {
	private String userid;
	private String name;
	private String email;
	private String ccAddress;
}
