/*
 * A labelled, coloured series of integer values for a chart.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChartDataSets {
	private String label;
	private List<Integer> data;
	private String color;
}
