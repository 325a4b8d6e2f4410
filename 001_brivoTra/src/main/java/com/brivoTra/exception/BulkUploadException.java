/*
 * Checked exception that wraps an underlying cause, either an IOException on its own or any
 * Throwable together with a message.
 */
package com.brivoTra.exception;

import java.io.IOException;

public class BulkUploadException  extends Exception{// NOSONAR

	public BulkUploadException(IOException e) {// NOSONAR
		super(e);
	
	}
	public BulkUploadException(String string,Throwable e) {// NOSONAR
		super(string,e);
	
	}

}
