package com.brivoTra.models;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * OCR text of one page of a document; MongoDB collection: MAIN_FILE_OCR_PAGES
 */
@Getter
@Setter
@Document(collection = "MAIN_FILE_OCR_PAGES")
public class MainFileOcrPages {
	private String documentId;
	private Integer pageNo;
	private String ocrText;
	private boolean isDeleted;
}
