/*
 * Edit state of a document: whether it is under edit, by which user, and when it was last
 * modified.
 */
package com.brivoTra.models;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditStatus {
	private String username;
	private boolean underEdit;
	private Date lastModified;
}
