/*
 * Publishes domain objects to Kafka through one shared KafkaTemplate, with one method per topic:
 * document details, OCR requests, backup metadata and bulk upload records. Every method is @Async,
 * so with Spring async support enabled the caller returns before the send happens. The "completed"
 * log line only means the record was handed to the template, not that the broker acknowledged it.
 */
package com.brivoTra.kafka;

import com.brivoTra.bulkupload.BulkFileDetails;
import com.brivoTra.models.BackUpMetadata;
import com.brivoTra.models.DocumentDetail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ProducerService {

	private static Logger logger = LoggerFactory.getLogger(ProducerService.class);

	/**
	 * Using Object as the value type lets this single template send all four payload types. How
	 * they are serialized depends on the producer configuration.
	 */
	@Autowired
	private KafkaTemplate<String, Object> kafkaTemplate;

	@Async
	public void send(DocumentDetail version) {
		logger.info("kafka message droping initiated for document id : {}", version.getDocumentId());
		kafkaTemplate.send("documentDetail", version);
		logger.info("kafka message droping completed for document id : {}", version.getDocumentId());
	}

	@Async
	public void sendForOcr(DocumentDetail version) {
		logger.info("kafka message droping for OCR initiated for document id : {}", version.getDocumentId());
		kafkaTemplate.send("ocrdocument", version);
		logger.info("kafka message droping for OCR completed for document id : {}", version.getDocumentId());
	}

	@Async
	public void sendForBackUp(BackUpMetadata version) {
		logger.info("kafka message droping for Backup : {} ", version.getJobidentity());

		kafkaTemplate.send("backupdocument", version);
		logger.info("kafka message droping for Backup : {}", version.getJobidentity());
	}

	@Async
	public void sendForBulkUpload(BulkFileDetails bulkFileDetails) {
		logger.info("kafka message droping for bulupload : {}", bulkFileDetails.getId());

		kafkaTemplate.send("bulkupload", bulkFileDetails);
		logger.info("kafka message droping for bulupload : {}", bulkFileDetails.getId());

	}
}
