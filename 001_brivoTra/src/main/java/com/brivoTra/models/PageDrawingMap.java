/*
 * Bean pairing a nullable page number with a list of DrawingCordinates, read and written through
 * plain getters and setters with no checks.
 */
package com.brivoTra.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

// Represents a page and its drawing coordinates along with page number
public class PageDrawingMap {

    private Integer pageNumber;

    /**
     * Pins the JSON key for this list to drawingCoOrdinates for Jackson, whatever naming strategy
     * applies.
     */
    @JsonProperty("drawingCoOrdinates")
    private List<DrawingCordinates> drawingCoOrdinates;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public List<DrawingCordinates> getDrawingCoOrdinates() {
        return drawingCoOrdinates;
    }

    public void setDrawingCoOrdinates(List<DrawingCordinates> drawingCoOrdinates) {
        this.drawingCoOrdinates = drawingCoOrdinates;
    }

}
