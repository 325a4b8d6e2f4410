/*
 * Describes a document type by its identity string, name and a deleted flag.
 */
package com.brivoTra.models;

public class DocumentsTypeVo {

	private String identity;

	/**
	 * Boxed Boolean, so it is null until set; unboxing it then throws.
	 */
	private Boolean isDeleted;

	private String documentTypeName;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getDocumentTypeName() {
		return documentTypeName;
	}

	public void setDocumentTypeName(String documentTypeName) {
		this.documentTypeName = documentTypeName;
	}
}
