/*
 * Reads and writes ProductDetails in Mongo, mapping a product id or name to its folder record;
 * every lookup skips documents whose isDeleted is true.
 */
package com.brivoTra.classification;

import com.brivoTra.models.ProductDetails;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Product id to folder mapping (PRODUCT_DETAILS) used by the barcode classifications and templates.
 */
@Repository
public class ClassificationDaoImpl implements IClassificationDaoImpl {

	@Autowired
	private MongoOperations mongoOperations;

	@Override
	public ProductDetails getFolderByProductId(String productId) {
		// ne(true) also matches documents that have no isDeleted field at all, so records without
		// the flag still count; findOne returns null when nothing matches.
		Query query = new Query(Criteria.where("productId").is(productId).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, ProductDetails.class);
	}

	@Override
	public List<ProductDetails> getFolderByProductName(String productName) {
		Query query = new Query(Criteria.where("productFolder").is(productName).and("isDeleted").ne(true));
		return mongoOperations.find(query, ProductDetails.class);
	}

	@Override
	public ProductDetails getFolderByProductIdInQuery(String productId) {
		// in with a single value matches a document whose productIdList array contains productId;
		// only the first such document is returned.
		Query query = new Query(Criteria.where("productIdList").in(productId).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, ProductDetails.class);
	}

	@Override
	public void createProduct(ProductDetails p) {
		// save inserts when the id is unset and replaces the document with the same id otherwise.
		mongoOperations.save(p);
	}
}
