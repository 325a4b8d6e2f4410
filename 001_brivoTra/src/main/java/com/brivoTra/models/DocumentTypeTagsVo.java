/*
 * Value object describing a document type tag: a key, an identity, a tag name and Integer id, plus
 * field and reference identities and a field name, each kept as set.
 */
package com.brivoTra.models;

public class DocumentTypeTagsVo {
	private String key;

	private String identity;

	private String tagName;

	/**
	 * The only numeric field, boxed, so it is null until set and unboxing it then throws
	 * NullPointerException.
	 */
	private Integer tagId;

	/**
	 * Each identity is a plain string with no link checked between them.
	 */
	private String fieldIdentity;

	private String referenceIdentity;

	private String fieldName;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getFieldIdentity() {
		return fieldIdentity;
	}

	public void setFieldIdentity(String fieldIdentity) {
		this.fieldIdentity = fieldIdentity;
	}

	public String getReferenceIdentity() {
		return referenceIdentity;
	}

	public void setReferenceIdentity(String referenceIdentity) {
		this.referenceIdentity = referenceIdentity;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

}
