/*
 * Wraps one list of ExplorerInnerData; the getter returns that same list.
 */
package com.brivoTra.models;

import java.util.List;

public class ExplorerDetails {
	
	private List<ExplorerInnerData> datas;

	public List<ExplorerInnerData> getDatas() {
		return datas;
	}

	public void setDatas(List<ExplorerInnerData> datas) {
		this.datas = datas;
	}

}
