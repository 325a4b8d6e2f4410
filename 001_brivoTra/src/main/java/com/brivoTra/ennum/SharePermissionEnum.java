/*
 * Share permission levels, each with a fixed integer value and a lowercase text name; fromString
 * maps incoming text back to its constant.
 */
package com.brivoTra.ennum;

public enum SharePermissionEnum {
	EDIT(1,"edit"),
	VIEW(2,"view"),
	DOWNLOAD(3,"download");
	private final int value;
	private final String text;
	SharePermissionEnum(int value,String text){
		
		this.value=value;
		this.text=text;
	}
	public int getValue() {
		return value;
	}
	public String getText() {
		return text;
	}
	/**
	 * Compares ignoring case, so "VIEW" or "View" yields VIEW; null or any unmatched text throws
	 * IllegalArgumentException.
	 */
	public static SharePermissionEnum fromString(String text) {
        for (SharePermissionEnum perm : SharePermissionEnum.values()) {
            if (perm.text.equalsIgnoreCase(text)) {
                return perm;
            }
        }
        throw new IllegalArgumentException("Invalid permission: " + text);
    }

}
