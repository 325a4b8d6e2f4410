/*
 * Contract shared by the classifiers that turn scanned codes into folder paths.
 */
package com.brivoTra.classification;

public interface IClassifications {

	String getFolder(String qrCode);

	String getFolderNew(String qrCode);

	String getFormattedBarcode(String barcode);


}
