/*
 * Fixed catalogue of change-log actions, each pairing an integer code with a display label; the
 * private constructor stores both through private setters, so the values are set once per constant
 * and afterwards only read through the getters.
 */
package com.brivoTra.ennum;

public enum ChangesLogEnnum {

	UPLOAD(1,"Uploaded"),
	DOWNLOAD(2,"Download"),
	LOCK(3,"Lock"),
	UNLOCK(4,"Unlock"),
	EDIT(5,"Edited"),
	MAIL(6,"Mail"),
	VIEWED(7,"View"),
	MOVED(8,"Move"),
	FILE_ALREADY(9,"File Already Selected"),
	UNMERGEABLE(10,"unmergeable file"),
	FILE_EXCEEDS(11,"File size exceeded"),
	PREVIEWED(12,"Preview");

	private Integer code;

	private String description;
	
	private ChangesLogEnnum(Integer code, String description) {
		setCode(code);
		setDescription(description);
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	public Integer getCode() {
		return code;
	}

	private void setCode(Integer code) {
		this.code = code;
	}
	
	
	
}
