/*
 * Pairs a document id with a collection prefix name; both are plain strings stored and returned as
 * given, and null until set.
 */
package com.brivoTra.models;

public class DocumentDetail {
	private String documentId;
	private String collectionPrefixName;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getCollectionPrefixName() {
		return collectionPrefixName;
	}

	public void setCollectionPrefixName(String collectionPrefixName) {
		this.collectionPrefixName = collectionPrefixName;
	}
}
