/*
 * Holds a page number and an occurrence count as Integers that stay null until their setters run.
 */
package com.brivoTra.models;

public class PageDetails {

	private Integer pageno;
	private Integer occurrence;

	public Integer getPageno() {
		return pageno;
	}

	public void setPageno(Integer pageno) {
		this.pageno = pageno;
	}

	public Integer getOccurrence() {
		return occurrence;
	}

	public void setOccurrence(Integer occurrence) {
		this.occurrence = occurrence;
	}

}
