/*
 * Wraps every method marked with the FIleUploadVersioning annotation: it runs the target method,
 * saves any non-null DocumentUploadResponse it returns through the DAO, then returns that same
 * object to the caller. If the target throws, its exception passes straight out and nothing is
 * saved.
 */
package com.brivoTra.versioning;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.DocumentUploadResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AopVersioningProcessor {
	@Autowired
	private IDocumentViewerDao  iDocumentViewerDao;

	
	
	/**
	 * Saves the upload response returned by an annotated method.
	 * 
	 * @param jointPoint
	 * @return
	 * @throws Throwable
	 */
	@Around("(execution(* *(..))"
			+ "&& @annotation(com.brivoTra.versioning.FIleUploadVersioning))")
	public DocumentUploadResponse fileUploadVersioning(ProceedingJoinPoint jointPoint) throws Throwable {
		// Annotated methods must return a DocumentUploadResponse or null; any other return type
		// makes this cast throw ClassCastException.
		DocumentUploadResponse documentUploadResponse=(DocumentUploadResponse) jointPoint.proceed();
		if(documentUploadResponse!=null){
			// The save happens after the target method completes, so a failure here propagates
			// even though the upload itself succeeded.
			iDocumentViewerDao.saveDocumentUploadResponse(documentUploadResponse);
		}
		return documentUploadResponse;
	}
	 
	
	public void setiDocumentViewerDao(IDocumentViewerDao iDocumentViewerDao) {
		this.iDocumentViewerDao = iDocumentViewerDao;
	}

	
}
