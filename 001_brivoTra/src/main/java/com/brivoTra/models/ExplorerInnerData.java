/*
 * Tree node of the explorer view. childs nests the same type, so one object can carry a whole
 * folder subtree with file details on the leaves.
 */
package com.brivoTra.models;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node (folder or file) of the file explorer tree.
 */
@Getter
@Setter
public class ExplorerInnerData {
	private String id;
	private String name;
	private String gName;
	private String orgFileName;
	private String type;
	private String fileType;
	private String foldStructure;
	private String ocrstatus;
	private String ocrText;
	private String tags;
	private String thumbnail;
	private String versionId;
	private boolean locked;
	private String lockedBy;
	private boolean compressed;
	private Date uploadedDate;
	private List<ExplorerInnerData> childs;

	/**
	 * With the lower-case g in getgName, bean readers such as Jackson name the property gName
	 * rather than gname.
	 */
	public String getgName() {
		return gName;
	}

	public void setgName(String gName) {
		this.gName = gName;
	}
}
