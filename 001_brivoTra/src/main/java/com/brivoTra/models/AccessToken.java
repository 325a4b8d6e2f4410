package com.brivoTra.models;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * API access token handed to an application account; MongoDB collection: ACCESS_TOKEN
 */
@Getter
@Setter
@Document(collection = "ACCESS_TOKEN")
public class AccessToken {
	private String name;
	private String token;
	private String userReferenceId;
	private Date createdDate;
}
