/*
 * Lookup and insert operations on product records, which tie product IDs to folder names for the
 * classifiers.
 */
package com.brivoTra.classification;

import com.brivoTra.models.ProductDetails;

import java.util.List;

public interface IClassificationDaoImpl {

	ProductDetails getFolderByProductId(String productId);

	List<ProductDetails> getFolderByProductName(String productName);
	
	ProductDetails getFolderByProductIdInQuery(String productId);

	void createProduct(ProductDetails p);

}
