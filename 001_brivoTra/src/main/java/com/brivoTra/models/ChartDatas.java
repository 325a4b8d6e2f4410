/*
 * Groups chart output: a list of ChartDataSets, a list of label strings and a file count.
 */
package com.brivoTra.models;

import java.util.List;

public class ChartDatas {

	private List<ChartDataSets> dataSets;
	private List<String> lables;
	/**
	 * Boxed Integer, so it is null until set and unboxing it then throws.
	 */
	private Integer totalFiles;
	public List<ChartDataSets> getDataSets() {
		return dataSets;
	}
	public void setDataSets(List<ChartDataSets> dataSets) {
		this.dataSets = dataSets;
	}
	public List<String> getLables() {
		return lables;
	}
	public void setLables(List<String> lables) {
		this.lables = lables;
	}
	public Integer getTotalFiles() {
		return totalFiles;
	}
	public void setTotalFiles(Integer totalFiles) {
		this.totalFiles = totalFiles;
	}

	
	
}
