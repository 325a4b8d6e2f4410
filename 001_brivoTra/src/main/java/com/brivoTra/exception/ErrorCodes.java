/*
 * Central catalogue of error identifiers: each constant pairs a code string with a user-facing
 * message, and as interface fields they are implicitly public, static and final. Codes are not
 * unique, so one code can stand for several messages and callers must tell errors apart by
 * constant rather than by code.
 */
package com.brivoTra.exception;

/**
 * The Interface ErrorCodes.
 */
public interface ErrorCodes {

	/* Error Codes starts with DV */

	String ERROR_CODE_INVALID_FILE_TYPE = "DVE0013";

	/**
	 * Generic entry that DVExceptionHandler returns for bad requests, ResponseStatusException and
	 * unexpected exceptions.
	 */
	ErrorId INTERNAL_ERROR = new ErrorId("DVE0000", "Something went wrong. Please try again...");

	ErrorId DOCUMENT_VIEWER_ERROR = new ErrorId("DVE0001", "Error while view document");

	ErrorId PDF_DRAWING_ERROR = new ErrorId("DVE0002", "Error while drawing in pdf");

	ErrorId IMAGE_DRAWING_ERROR = new ErrorId("DVE0003", "Error while drawing in image");

	/**
	 * Shares DVE0003 with IMAGE_DRAWING_ERROR.
	 */
	ErrorId ERROR_WHILE_UPLOAD_FILE = new ErrorId("DVE0003", "Error while upload file");

	ErrorId SESSION_EXPIRED = new ErrorId("DVE0004", "Invaild session or session is expired");

	ErrorId RETRIVE_FILE_ERROR = new ErrorId("DVE0005", "Error while retriving document");

	ErrorId DECOMPRESSION_ERROR = new ErrorId("DVE0007", "Error while decompress the document");

	ErrorId DECRYPT_ERROR = new ErrorId("DVE0008", "Error while decryption the document");

	ErrorId USER_ALREADY_EXISTS = new ErrorId("DVE0009", "Given user name already exists");

	ErrorId CREATE_USER_ERROR = new ErrorId("DVE0010", "Error while create user");

	/**
	 * Shares DVE0010 with CREATE_USER_ERROR.
	 */
	ErrorId USER_TOKEN = new ErrorId("DVE0010", "Error while generate token user");

	ErrorId PERMISSION_DENEIED = new ErrorId("DVE0011", "You not have permission to create account");

	ErrorId INVALID_LOGIN_DETAILS = new ErrorId("DVE0012", "Invalid login details");

	/**
	 * DVE0013 is also used by INVALID_FILE_TYPE, MAX_FILE_SIZE and the plain
	 * ERROR_CODE_INVALID_FILE_TYPE string.
	 */
	ErrorId SUB_FOLDER_ERROR = new ErrorId("DVE0013", "SubGroup will be accept only when groupName is present ");

	/**
	 * Shares DVE0012 with INVALID_LOGIN_DETAILS.
	 */
	ErrorId FILE_NOT_FOUND = new ErrorId("DVE0012", "file not found for given document id under this account");

	ErrorId INVALID_FILE_TYPE = new ErrorId("DVE0013", "Invaild file format");

	ErrorId MAX_FILE_SIZE = new ErrorId("DVE0013", "File Size Exceeded...");

	ErrorId INVALID_BARCODE = new ErrorId("DVE0014", "Invalid Barcode");

	ErrorId DUPLICATE_DOCUMENT = new ErrorId("DVE0015", "Duplicate Document");

	ErrorId INVALID_FOLDER = new ErrorId("DVE0016", "Invalid Folder");

	ErrorId INVALID_FILE = new ErrorId("DVE0017", "File Contains Virus");

	ErrorId VIRUS_SCANNING_FAILED = new ErrorId("DVE0018", "Virus Scanning Failed or May be virus detected");

	ErrorId UNABLE_TO_MERGE = new ErrorId("DVE0019", "Unable to Merge");
	ErrorId VIEW_AND_EDIT_ACCESS_DENIED = new ErrorId("DVE0020", "Can't open because another User is Editing now");
	ErrorId UNABLE_TO_MOVE_SAME_FOLDER = new ErrorId("DVE0021", "Can't move same folder");

	ErrorId UNABLE_TO_APPEND = new ErrorId("DVE0022", "Unable to append and append with version");

}
