package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An application (account) with its folder tree, as mapped to a role or user.
 */
@Getter
@Setter
public class Applications {
	private String applicationId;
	private String applicationName;
	private boolean checked;
	private List<Folder> folder;

	public boolean getChecked() {
		return checked;
	}
}
