package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * Output of a $count aggregation stage named "count".
 */
@Getter
@Setter
public class CountResult {
	private long count;
}
