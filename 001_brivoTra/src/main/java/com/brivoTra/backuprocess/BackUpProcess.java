/*
 * Packs a job identity, backup type and start date into a BackUpMetadata object and hands it to
 * the Kafka producer for backup, but only when messaging is enabled in the environment properties.
 */
package com.brivoTra.backuprocess;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.kafka.ProducerService;
import com.brivoTra.models.BackUpMetadata;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackUpProcess {

	@Autowired
	private ProducerService producerService;

	@Autowired
	private EnvironmentProperties environmentProperties;

	public void initiateBackUpProcess(String jobid, Date fromDate, Integer backupType) {
		BackUpMetadata metadata = new BackUpMetadata();
		metadata.setJobidentity(jobid);
		metadata.setBackuptype(backupType);
		metadata.setFromDate(fromDate);

		// The Above Code Had The elementes as Below
//           1.Job Identity
//           2.Backup Type
//           3.FromDate
		if (Boolean.TRUE.equals(environmentProperties.getKafkaEnable())) {
			// Runs only when the Kafka flag is exactly true; a null or false setting skips sending
			// and the metadata object is dropped.
			producerService.sendForBackUp(metadata);
		}
	}

}
