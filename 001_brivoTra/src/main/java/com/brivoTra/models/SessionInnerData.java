package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * One document of a DocumentSession: where its file lies (collectionName, collectionPrefix of the
 * annotation collections) and its place in the session.
 */
@Getter
@Setter
public class SessionInnerData {
	private String documentId;
	private String documentName;
	private String documentType;
	private String orgFileName;
	private String collectionName;
	private String collectionPrefix;
	private Integer position;
}
