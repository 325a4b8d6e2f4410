/*
 * Starts the Kafka broker that 001_brivoTra (com.brivoTra, ProducerService) sends its messages to
 * (spring.kafka.bootstrap-servers, isKafkaEnabled=true). Not a stand-in: Apache Kafka's own broker (with
 * an in-process ZooKeeper), started through spring-kafka-test's EmbeddedKafkaZKBroker, with the topics the
 * program writes (documentDetail, bulkupload, backupdocument, ocrdocument). Data is kept only while it runs.
 *
 * Run: mvn -q -f stubs/kafka/pom.xml compile exec:java
 * Settings: -Dkafka.port (default 9092). The broker listens on localhost (127.0.0.1).
 * The first line printed is "KafkaHost listening on 127.0.0.1:<port>".
 */
package stubs.kafka;

import java.util.concurrent.CountDownLatch;

import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

public class KafkaHost {

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(System.getProperty("kafka.port", "9092"));
		EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, false, 1,
				"documentDetail", "bulkupload", "backupdocument", "ocrdocument");
		broker.kafkaPorts(port);
		broker.afterPropertiesSet();
		System.out.println("KafkaHost listening on 127.0.0.1:" + port + " (" + broker.getBrokersAsString() + ")");

		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			broker.destroy();
			stopped.countDown();
		}));
		stopped.await();
	}
}
