package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * A template as the client sends and reads it: the Templates fields with the template's id and the API url.
 */
@Getter
@Setter
public class TemplateVo extends Templates {
	private String templateId;
	private String apiUrl;
}
