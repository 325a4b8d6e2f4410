package com.brivoTra.exception;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The application's checked exception. It carries an ErrorId of ErrorCodes, and DVExceptionHandler
 * returns it as the response body (error code and message).
 */
@JsonIgnoreProperties({ "stackTrace", "cause", "suppressed", "localizedMessage" })
public class DVException extends Exception {// NOSONAR

	private final transient ErrorId errorId;

	public DVException(ErrorId errorId) {
		super(errorId.getErrorMessage());
		this.errorId = errorId;
	}

	public DVException(String message) {
		super(message);
		this.errorId = null;
	}

	public String getErrorCode() {
		return errorId != null ? errorId.getErrorCode() : null;
	}

	/**
	 * Returns this exception's ErrorId when it has the given error code, otherwise null.
	 */
	public ErrorId getErrorId(String errorCode) {
		if (errorId != null && errorId.getErrorCode() != null && errorId.getErrorCode().equals(errorCode)) {
			return errorId;
		}
		return null;
	}
}
