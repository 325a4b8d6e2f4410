/*
 * Wraps a list of DrawingCordinates. The field is package-private, so code in the same package can
 * reach it without the accessors.
 */
package com.brivoTra.models;

import java.util.List;

public class ImageDrawingRequest {
    List<DrawingCordinates> drawings;

	public List<DrawingCordinates> getDrawings() {
		return drawings;
	}

	public void setDrawings(List<DrawingCordinates> drawings) {
		this.drawings = drawings;
	}
    
}
