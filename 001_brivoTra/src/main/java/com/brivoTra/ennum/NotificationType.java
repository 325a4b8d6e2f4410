/*
 * Two notification kinds, each carrying an integer type code and a text label that the private
 * constructor sets through private setters and callers read back through the public getters.
 */
package com.brivoTra.ennum;

public enum NotificationType {
	
	TYPE1(1,"fileupload"),
	TYPE2(2,"bulkupload");
	
	private Integer typeCode;
	
	private String desciption;
	
	private NotificationType(Integer typeCode ,String desciption){
		setTypeCode(typeCode);
		setDesciption(desciption);
		
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	private void setTypeCode(Integer typeCode) {
		this.typeCode = typeCode;
	}

	public String getDesciption() {
		return desciption;
	}

	private void setDesciption(String desciption) {
		this.desciption = desciption;
	}
	
	

}
