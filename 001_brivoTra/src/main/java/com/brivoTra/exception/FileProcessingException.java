package com.brivoTra.exception;

/**
 * Unchecked: thrown from file handling methods that declare no exceptions.
 */
public class FileProcessingException extends RuntimeException {// NOSONAR

	public FileProcessingException(String message) {
		super(message);
	}

	public FileProcessingException(String message, Throwable e) {
		super(message, e);
	}
}
