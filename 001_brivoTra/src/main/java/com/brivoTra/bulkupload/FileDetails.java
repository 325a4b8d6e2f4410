package com.brivoTra.bulkupload;

import java.util.LinkedHashMap;

/**
 * A file of a bulk upload (BulkUploadDetails.fileDetails). An upload starts with none; the entries
 * are written by the bulk upload processing, so they are kept as the keys and values it stores.
 */
public class FileDetails extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
