/*
 * Side-view payload for a document list with three lists: keywords and metatags as KeyValuePairVo
 * entries, and referred documents as FilePropertiesVo entries. Each setter keeps the list it
 * receives, so later changes to that list show here.
 */
package com.brivoTra.models;

import java.util.List;

public class DocumentListSideViewResponse {
	
	private List<KeyValuePairVo> keywords;
	private List<FilePropertiesVo> referedDocuments;
	private List<KeyValuePairVo> metatags;
	public List<KeyValuePairVo> getKeywords() {
		return keywords;
	}
	public void setKeywords(List<KeyValuePairVo> keywords) {
		this.keywords = keywords;
	}
	public List<FilePropertiesVo> getReferedDocuments() {
		return referedDocuments;
	}
	public void setReferedDocuments(List<FilePropertiesVo> referedDocuments) {
		this.referedDocuments = referedDocuments;
	}
	public List<KeyValuePairVo> getMetatags() {
		return metatags;
	}
	public void setMetatags(List<KeyValuePairVo> metatags) {
		this.metatags = metatags;
	} 

}
