package com.brivoTra.classification;

/**
 * Marker of the barcode classifiers that ClassificationFactory chooses from.
 */
public interface BaseClassification {

}
