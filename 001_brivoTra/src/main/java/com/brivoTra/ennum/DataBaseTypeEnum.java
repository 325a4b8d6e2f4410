/*
 * Gives each storage back end a numeric code and a display name. Each static lookup scans values()
 * in declaration order and returns null when nothing matches.
 */
package com.brivoTra.ennum;

/**
 * The storage back ends of database.type: 1 GridFS and file server, 2 file server, 3 GridFS, 4 S3.
 */
public enum DataBaseTypeEnum {

	MONGO_AND_FILESERVER(1, "MongoDB and File Server"),
	FILESERVER(2, "File Server"),
	MONGODB(3, "MongoDB"),
	S3(4, "S3 Bucket");

	private Integer code;

	private String description;

	private DataBaseTypeEnum(Integer code, String description) {
		setCode(code);
		setDescription(description);
	}

	public Integer getCode() {
		return code;
	}

	private void setCode(Integer code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Matches ignoring case, so "s3 bucket" returns 4. A null or unknown description returns null,
	 * because equalsIgnoreCase(null) is false.
	 */
	public static Integer getCodeByDescription(String description) {
		for (DataBaseTypeEnum type : DataBaseTypeEnum.values()) {
			if (type.description.equalsIgnoreCase(description)) {
				return type.code;
			}
		}
		return null;
	}

	/**
	 * Compares with Integer.equals, so 2 returns "File Server", while a null or unknown code such
	 * as 5 returns null.
	 */
	public static String getDescriptionByCode(Integer code) {
		for (DataBaseTypeEnum type : DataBaseTypeEnum.values()) {
			if (type.code.equals(code)) {
				return type.description;
			}
		}
		return null;
	}
}
