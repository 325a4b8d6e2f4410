package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One stroke: its colour ("rgb(r, g, b)") and its path points ([command, x, y, ...]).
 */
@Getter
@Setter
public class DrawingCordinates {
	private String color;
	private List<List<Object>> coOrdinates;
}
