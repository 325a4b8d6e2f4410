package com.brivoTra.models;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * Drawings of a document, kept in the collection DRAWINGS_&lt;collection prefix&gt;.
 */
@Getter
@Setter
public class DocumentDrawings {
	@Id
	private ObjectId _id;
	private String documentId;
	private String type;
	private String data;
	private String collectionPrefix;
}
