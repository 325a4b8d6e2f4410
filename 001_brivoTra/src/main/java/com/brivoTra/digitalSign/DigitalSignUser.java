package com.brivoTra.digitalSign;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A signer of a digital sign session; userid is the id of this record, createdUserId the user who added it.
 */
@Getter
@Setter
@Document(collection = "DIGITAL_SIGN_USER")
public class DigitalSignUser {
	@Id
	private ObjectId _id;
	private String userid;
	private String name;
	private String email;
	private String ccAddress;
	private String createdUserId;
}
