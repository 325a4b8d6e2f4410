package com.brivoTra.bulkupload.dto;

/**
 * The fields the bulk upload list can be filtered by; the value is the field's name.
 */
public enum BulkUploadFilter {
	SCANNEDBY("scannedBy"),
	STATUS("status"),
	SCANNEDDATE("scannedDate");

	private final String value;

	BulkUploadFilter(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static BulkUploadFilter fromString(String value) {
		for (BulkUploadFilter filter : BulkUploadFilter.values()) {
			if (filter.value.equalsIgnoreCase(value)) {
				return filter;
			}
		}
		throw new IllegalArgumentException("Invalid filter: " + value);
	}
}
