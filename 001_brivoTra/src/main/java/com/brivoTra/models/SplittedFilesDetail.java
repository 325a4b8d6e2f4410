package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

/**
 * A part (sheet) of a split file, stored in GridFS under uniqueId.
 */
@Getter
@Setter
public class SplittedFilesDetail {
	private String uniqueId;
	private int binaryLength;
}
