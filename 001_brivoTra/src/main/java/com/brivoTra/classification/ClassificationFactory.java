package com.brivoTra.classification;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Chooses the barcode classification by the unique.reference setting: "Lowcode" takes the
 * Lowcode platform's product folders, any other reference (e.g. "Common") the common one.
 */
@Component
public class ClassificationFactory {

	public static final String LOWCODE_REFERENCE = "Lowcode";

	@Autowired
	private CommonClassification commonClassification;

	@Autowired
	private LowcodeClassification lowcodeClassification;

	public IClassifications getClasstficationProcess(String uniqueReference) {
		if (LOWCODE_REFERENCE.equalsIgnoreCase(uniqueReference)) {
			return lowcodeClassification;
		}
		return commonClassification;
	}
}
