/*
 * Generic pair of a string key and a string value.
 */
package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KeyValuePairVo {
	private String key;
	private String value;
}
