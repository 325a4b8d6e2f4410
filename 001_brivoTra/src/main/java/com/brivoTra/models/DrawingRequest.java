/*
 * Carries drawing input as a list of PageDrawingMap entries plus one annotated-data string, both
 * stored and returned as given.
 */
package com.brivoTra.models;

import java.util.List;

public class DrawingRequest {

	private List<PageDrawingMap> data;

	private String annotateddata;

	public List<PageDrawingMap> getData() {
		return data;
	}

	public void setData(List<PageDrawingMap> data) {
		this.data = data;
	}

	public String getAnnotateddata() {
		return annotateddata;
	}

	public void setAnnotateddata(String annotateddata) {
		this.annotateddata = annotateddata;
	}

}
