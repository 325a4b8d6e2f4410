/*
 * Turns exceptions raised in controllers into error response bodies: Spring sends each exception
 * to the most specific matching handler here, which logs it and returns a DVException as the body.
 * DVExceptions go back with 400, validation failures carry the first field message, request
 * binding and parsing failures give 400 with the generic INTERNAL_ERROR entry,
 * ResponseStatusException keeps its own status, and every other exception falls through to the
 * Exception handler with 500.
 */
package com.brivoTra.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.server.ResponseStatusException;

@ControllerAdvice
public class DVExceptionHandler {
	
	
	private static final Logger logger = LoggerFactory.getLogger(DVExceptionHandler.class);
	
	
	/**
	 * The caught exception object itself becomes the body, so the client receives its own content
	 * rather than a generic entry.
	 */
	@ExceptionHandler(DVException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public DVException handleDVException(DVException ex) {
		
		logger.error("DVException ========> {}",ex);
		ex.printStackTrace();
		return ex;
	}
	
	@ExceptionHandler(MethodArgumentNotValidException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public DVException handleDVException(MethodArgumentNotValidException ex) {
		
		logger.error("Method Argument Exception ========> {}",ex);
		// Takes the default message of the first field error, so two failing fields report only
		// the first; with no field errors it falls back to the exception message, and the ErrorId
		// gets an empty code.
		String errMsg =ex.getBindingResult().getFieldErrors().stream().map(DefaultMessageSourceResolvable::getDefaultMessage).findFirst().orElse(ex.getMessage());
		return new DVException(new ErrorId("", errMsg));
	}
	
	@ExceptionHandler({ ServletRequestBindingException.class, TypeMismatchException.class,
			HttpMessageNotReadableException.class, MissingServletRequestPartException.class, MultipartException.class })
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public DVException handleBadRequest(Exception ex) {
		
		// Only the message is logged here, not the stack trace.
		logger.error("Bad Request ========> {}",ex.getMessage());
		return new DVException(ErrorCodes.INTERNAL_ERROR);
	}
	
	@ExceptionHandler(ResponseStatusException.class)
	public ResponseEntity<DVException> handleResponseStatusException(ResponseStatusException ex) {
		
		logger.error("ResponseStatusException ========> {}",ex.getMessage());
		// The HTTP status comes from the exception, while the body is always the generic
		// INTERNAL_ERROR entry.
		return ResponseEntity.status(ex.getStatus()).body(new DVException(ErrorCodes.INTERNAL_ERROR));
	}
	
	/**
	 * Catch-all for exception types that none of the more specific handlers above match.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public DVException handleException(Exception ex) {
		
		logger.error("Exception ========> {}",ex);
		ex.printStackTrace();
		return new DVException(ErrorCodes.INTERNAL_ERROR);
	}
}
