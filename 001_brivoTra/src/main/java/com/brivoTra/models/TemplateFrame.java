package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * A named area of a template; id is its number, given when the template is read.
 */
@Getter
@Setter
public class TemplateFrame {
	private Integer id;
	private String name;
	private Double x;
	private Double y;
	private Integer width;
	private Integer height;
}
