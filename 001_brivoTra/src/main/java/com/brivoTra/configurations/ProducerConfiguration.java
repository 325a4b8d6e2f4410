/*
 * Builds the Kafka template used to publish messages. Keys are serialized as strings and values as
 * JSON. Broker address and backoff settings are read from EnvironmentProperties each time
 * producerConfigs runs.
 */
package com.brivoTra.configurations;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.serializer.JsonSerializer;

@Configuration
public class ProducerConfiguration {

	@Autowired
	private EnvironmentProperties environmentProperties;
	
	

	/**
	 * Only kafkaTemplate is a bean. These two helpers are plain methods, so each call builds a
	 * fresh config map and factory.
	 */
	public Map<String, Object> producerConfigs() {
		Map<String, Object> props = new HashMap<>();
		// The serializer then adds no type headers, so consumers must know which class to
		// deserialize JSON values into.
		props.put(JsonSerializer.ADD_TYPE_INFO_HEADERS, false);
		// A null from an unset property is placed in the map as is, and the producer rejects a
		// missing bootstrap list when it is created.
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, environmentProperties.getBootstrapServer());
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class);
		props.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, environmentProperties.getReconnectProducerMax());
		props.put(ProducerConfig.RECONNECT_BACKOFF_MAX_MS_CONFIG,
				environmentProperties.getReconnectProducerMax());
		props.put(ProducerConfig.RECONNECT_BACKOFF_MS_CONFIG,
				environmentProperties.getReconnectProducer());
		return props;
	}

	public ProducerFactory<String, Object> producerFactory() {
		return new DefaultKafkaProducerFactory<>(producerConfigs());
	}

	@Bean
	public KafkaTemplate<String, Object> kafkaTemplate() {
		return new KafkaTemplate<String, Object>(producerFactory());
	}
}
