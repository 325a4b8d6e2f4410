/*
 * Reads and writes template and main-file records in MongoDB through the injected MongoOperations.
 * Most queries exclude soft-deleted records with isDeleted not equal to true, which still keeps
 * records that lack the field. Lookup by id and the latest-template query follow different rules.
 * Numeric type codes from callers are turned into stored type names through a static map before
 * querying.
 */
package com.brivoTra.templates;

import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.Templates;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TemplateDaoImpl {

	@Autowired
	private MongoOperations mongoOperations;
	
	// Numeric template type codes mapped to the stored templateType names
	private static Map<Integer, String> templateMap =  new HashedMap();
	
	static {
		// Codes outside 1 to 3 map to null, and Criteria.is(null) matches records whose
		// templateType is null or missing, so an unknown code selects those records instead of
		// failing.
		templateMap.put(1, "OCRIndexing");
		templateMap.put(2, "Barcode");
		templateMap.put(3, "DigiSign");
	}
	
	/**
	 * Save inserts or replaces by id and returns the same instance, with any generated id set on
	 * it.
	 */
	public Templates saveTemplate(Templates template) {
		mongoOperations.save(template);
		return template;
	}
	
	public List<Templates> getBarCodeTemplates(){
		// This query uses the literal stored name instead of templateMap, which matches code 2.
		Query query=new Query(Criteria.where("templateType").is("Barcode").and("isDeleted").ne(true));
		return mongoOperations.find(query, Templates.class);
	}
	
	public List<Templates> getQRCodeTemplates(){
		Query query=new Query(Criteria.where("templateType").is("OCRIndexing").and("isDeleted").ne(true));
		return mongoOperations.find(query, Templates.class);
	}

	public List<Templates> getAllTemplates(Integer skipVal, Integer limitVal) {
		// A null skip becomes 0. limitVal is unboxed, so a null limit throws a
		// NullPointerException, and a limit of 0 means no limit in MongoDB.
		long skip = 0;
		if (skipVal != null){
			skip = skipVal;
		}
		// exists(true) drops records with no templateType. For example, skip 20 with limit 10
		// returns the third page of ten.
		Query query = new Query(Criteria.where("templateType").exists(true).and("isDeleted").ne(true)).skip(skip).limit(limitVal);
		return mongoOperations.find(query, Templates.class);
	}
	
	public List<Templates> getTemplatesBasedOnType(Integer skipVal, Integer limitVal, Integer type) {
		long skip = 0;
		if (skipVal != null){
			skip = skipVal;
		}
		Query query = new Query(Criteria.where("templateType").is(templateMap.get(type)).and("isDeleted").ne(true)).skip(skip).limit(limitVal);
		return mongoOperations.find(query, Templates.class);
	} 
	
	public List<Templates> getTemplateList(Integer type) {
		Query query = new Query(Criteria.where("templateType").is(templateMap.get(type)).and("isDeleted").ne(true));
		return mongoOperations.find(query, Templates.class);
	}
	
	public Templates getTemplateById(String templateId) {
		// There is no isDeleted filter here, so soft-deleted templates are still found, and
		// findOne gives null when no id matches.
		Query query=new Query(Criteria.where("_id").is(templateId));
		return  mongoOperations.findOne(query, Templates.class);
	}
	
	public MainFIleData getMainFileDataById(String id) {
		Query query = new Query(Criteria.where("_id").is(id).and("isDeleted").ne(true));
		return mongoOperations.findOne(query,  MainFIleData.class);
	}
	
	public Templates getUserByUserName(String userName) {
		Query query = null;
		// If several live records share this templateName, findOne returns only one of them.
		query = new Query(Criteria.where("templateName").is(userName).and("isDeleted").ne(true));
		return  mongoOperations.findOne(query, Templates.class);
	}

	/**
	 * This query requires isDeleted to be false, so records missing the field are skipped, unlike
	 * the ne(true) queries above. Sorting by _id descending with limit 1 picks the highest id.
	 */
	public Templates getLatestTemplate() {
		return mongoOperations.findOne(new Query().limit(1).with(Sort.by(Sort.Order.desc("_id")))
				.addCriteria(Criteria.where("isDeleted").is(false)), Templates.class);
	}

}
