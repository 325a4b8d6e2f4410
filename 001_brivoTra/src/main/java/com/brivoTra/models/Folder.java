/*
 * Recursive folder node: subfolders nests the same type to form a tree. The checked flag marks a
 * selected folder and is read through getChecked.
 */
package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A folder of an application's folder tree.
 */
@Getter
@Setter
public class Folder {
	private String folderid;
	private String folderName;
	private boolean checked;
	private List<Folder> subfolders;
	private Folder selectedFolder;

	public boolean getChecked() {
		return checked;
	}
}
