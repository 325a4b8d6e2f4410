/*
 * Service contract for appending uploaded files to a stored document, merging several uploads into
 * one PDF, converting uploads to PDF one by one, and resolving a barcode and application id to a
 * stored document id.
 */
package com.brivoTra.service;

import com.brivoTra.exception.DVException;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IAppendDocumentService {

	public String appendDocument(List<MultipartFile> appenddocument, String originalDocumentId, String isVersion) throws IOException, DVException;

	public List<MultipartFile> appendAllFilesOne(List<MultipartFile> fileList,String fileName) throws IOException,DocumentException;

	public String appendUploadDocument(String qrCode, String appId);

	List<MultipartFile> convertToPdf(List<MultipartFile> files);

}
