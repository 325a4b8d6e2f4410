/*
 * Fetches the document type names from the lowcode service's value-list endpoint, authenticating
 * with a token header, and returns them as plain strings. A failed request is logged and yields an
 * empty list instead of an exception.
 */
package com.brivoTra.lowcode.utils;

import com.brivoTra.configurations.EnvironmentProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class LowcodeUtils {
	private static final Logger log = LoggerFactory.getLogger(LowcodeUtils.class);

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private EnvironmentProperties environmentProperties;

	/**
	 * Expects the body to be a JSON array of objects and collects each documentTypeName in order.
	 * An element without that key adds null. A body that is not an array makes the JSONArray
	 * constructor throw, and that exception is not caught here.
	 */
	public List<String> getDocumentTypes() {
		List<String> documentTypes = new ArrayList<>();
		String url = environmentProperties.getLowcodeUrl() + "/documents/getValuelist";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("X-AUTH-TOKEN", environmentProperties.getLowcodeToken());
		HttpMethod httpMethod = HttpMethod.GET;
		HttpEntity<String> httpEntity = new HttpEntity<>(headers);
		// entity stays null when exchange throws; the check below relies on this to skip parsing.
		ResponseEntity<String> entity = null;
		try {
			entity = restTemplate.exchange(url, httpMethod, httpEntity, String.class);
		} catch (Exception e) {
			log.error("An error occurred while getting the Document Types {}", e.getMessage());
		}
		if (entity != null) {
			JSONArray array = new JSONArray(entity.getBody());
			ObjectMapper objMap = new ObjectMapper();
			objMap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// convertValue turns the org.json list into Jackson maps, which is what the loop's
			// HashMap element type relies on. An element that is not a JSON object would fail that
			// cast.
			List<HashMap<String, Object>> docTypes = objMap.convertValue(array.toList(), List.class);
			for (HashMap<String, Object> doc : docTypes) {
				documentTypes.add((String) doc.get("documentTypeName"));
			}
		}
		return documentTypes;
	}

}
