/*
 * Response carrying metadata as a map from names to arbitrary values.
 */
package com.brivoTra.models;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QRResponseVo {
	private HashMap<String, Object> metaData;
}
