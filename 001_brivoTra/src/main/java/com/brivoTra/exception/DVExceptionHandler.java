package com.brivoTra.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class DVExceptionHandler {
	
	
	private static final Logger logger = LoggerFactory.getLogger(DVExceptionHandler.class);
	
	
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
		String errMsg =ex.getBindingResult().getFieldErrors().stream().map(DefaultMessageSourceResolvable::getDefaultMessage).findFirst().orElse(ex.getMessage());
		return new DVException(new ErrorId("", errMsg));
	}
	
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public DVException handleException(Exception ex) {
		
		logger.error("Exception ========> {}",ex);
		ex.printStackTrace();
		return new DVException(ErrorCodes.INTERNAL_ERROR);
	}
}
