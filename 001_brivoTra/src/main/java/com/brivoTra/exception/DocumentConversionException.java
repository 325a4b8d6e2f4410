/*
 * Checked exception that carries a message and, optionally, the cause behind it.
 */
package com.brivoTra.exception;

public class DocumentConversionException extends Exception {// NOSONAR

	public DocumentConversionException(String message) {
		super(message);
	}

	public DocumentConversionException(String message, Throwable e) {
		super(message, e);
	}
}
