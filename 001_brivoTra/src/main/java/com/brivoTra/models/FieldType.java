package com.brivoTra.models;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/*
 * Holds the information of a field type
 */
@Document(collection = "Field_Types")
public class FieldType {

	/**
	 * Holds the field type id
	 */
	@Id
	private ObjectId _id;

	/**
	 * Holds the field type name
	 */
	private String fieldName;

	/**
	 * Holds the field image
	 */
	private String fieldImage;

	/**
	 * Holds whether this field type is deleted or not
	 */
	private String isDeleted;

	
	/**
	 * Holds the type of field
	 */
	private int fieldType;

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldImage() {
		return fieldImage;
	}

	public void setFieldImage(String fieldImage) {
		this.fieldImage = fieldImage;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	
	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

}
