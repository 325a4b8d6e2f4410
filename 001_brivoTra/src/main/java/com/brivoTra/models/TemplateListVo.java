/*
 * Carries a list of FilterVO and a list of TemplateVo side by side; nothing here links the two
 * lists, and each stays null until set.
 */
package com.brivoTra.models;

import java.util.List;

public class TemplateListVo {
	
	private List<FilterVO> filterVos;
	private List<TemplateVo> templates;
	
	public List<FilterVO> getFilterVos() {
		return filterVos;
	}
	public void setFilterVos(List<FilterVO> filterVos) {
		this.filterVos = filterVos;
	}
	public List<TemplateVo> getTemplates() {
		return templates;
	}
	
	public void setTemplates(List<TemplateVo> templates) {
		this.templates = templates;
	}
	
	
}
