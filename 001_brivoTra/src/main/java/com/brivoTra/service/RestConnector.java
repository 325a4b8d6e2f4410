/*
 * Sends a file with a search text to an external HTTP endpoint, configured as the highlight URL,
 * and returns the endpoint's text reply.
 */
package com.brivoTra.service;

import com.brivoTra.configurations.EnvironmentProperties;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class RestConnector {


	private static final Logger log = LoggerFactory.getLogger(RestConnector.class);
	
	@Autowired
	private RestTemplate restTemplate;
	
	@Autowired
	private EnvironmentProperties environmentProperties;
	
	/**
	 * The request is a multipart form with the file under "file" and the text under "value",
	 * posted through the injected RestTemplate.
	 */
	public String getSearchTextHighLightedPdf(File file,String text) {
		String barcode = null;
		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		FileSystemResource value = new FileSystemResource(file);
	    map.add("file",value);
	    map.add("value",text);
		HttpEntity<LinkedMultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);
		String endpointurl = environmentProperties.getHighLightUrl();
		try {

			ResponseEntity<String> result = restTemplate.exchange(endpointurl, HttpMethod.POST, requestEntity,
					String.class);
			// An empty body and any exception both produce null; failures are logged with the
			// endpoint URL and not rethrown, so callers cannot tell the two cases apart.
			if (result.getBody() == null)
				return null;
			barcode = result.getBody();

		} catch (Exception e) {
			log.error("An error occurred while calling the external service for barcode generation. Endpoint URL: {}. Error: {}", endpointurl, e.getMessage(), e);		}
		return barcode;
	}

}
