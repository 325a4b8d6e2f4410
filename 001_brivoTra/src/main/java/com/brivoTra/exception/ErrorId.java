package com.brivoTra.exception;

import lombok.Getter;

/**
 * An error code with its message, as listed in ErrorCodes and carried by DVException.
 */
@Getter
public class ErrorId {
	private final String errorCode;
	private final String errorMessage;

	public ErrorId(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
