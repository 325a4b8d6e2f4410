/*
 * Status bean with a storage figure and four counts, each exposed through a plain getter and
 * setter.
 */
package com.brivoTra.models;

public class TopLevelStatusVo {
	
	/**
	 * Primitive double, so an unset value reads 0.0, whereas the four Integer fields below read
	 * null until set; callers must handle both cases.
	 */
	private double storageUsed;
	private Integer applications;
	private Integer collections;
	private Integer documents;
	private Integer dataBaseUsage;
	
	
	public double getStorageUsed() {
		return storageUsed;
	}
	public void setStorageUsed(double storageUsed) {
		this.storageUsed = storageUsed;
	}
	public Integer getApplications() {
		return applications;
	}
	public void setApplications(Integer applications) {
		this.applications = applications;
	}
	public Integer getCollections() {
		return collections;
	}
	public void setCollections(Integer collections) {
		this.collections = collections;
	}
	public Integer getDocuments() {
		return documents;
	}
	public void setDocuments(Integer documents) {
		this.documents = documents;
	}
	public Integer getDataBaseUsage() {
		return dataBaseUsage;
	}
	public void setDataBaseUsage(Integer dataBaseUsage) {
		this.dataBaseUsage = dataBaseUsage;
	}
	
	
	
}
