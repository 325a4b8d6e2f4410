/*
 * Bundles a list of FilterVO entries with an appId, which has a getter but no setter here.
 */
package com.brivoTra.models;

import java.util.List;

public class FilterHolder {
	
	private List<FilterVO> filterVos;
	
	private String appId;

	public List<FilterVO> getFilterVos() {
		return filterVos;
	}

	public void setFilterVos(List<FilterVO> filterVos) {
		this.filterVos = filterVos;
	}

	public String getAppId() {
		return appId;
	}

}
