/*
 * One comment with its id, author, text and a date held as a string.
 */
package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommentsVo {
	private String commentid;
	private String username;
	private String description;
	private String date;
}
