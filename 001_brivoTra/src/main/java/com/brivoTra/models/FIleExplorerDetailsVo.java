/*
 * Wraps one list of MainFIleData; the getter returns that same list.
 */
package com.brivoTra.models;

import java.util.List;

public class FIleExplorerDetailsVo {
	
	private List<MainFIleData> data;

	public List<MainFIleData> getData() {
		return data;
	}

	public void setData(List<MainFIleData> data) {
		this.data = data;
	}
	

}
