/*
 * Stand-in for the outside document-conversion service of 001_brivoTra (com.brivoTra). The program
 * sends {documentId, collectionPrefixName} to the Kafka topic documentDetail after each upload or
 * append; this consumer reads that document's GridFS file from ORIGINAL_<collectionPrefixName>, and
 * when its content type is one the program's viewer sessions read from CONVERTED_
 * (DocumentViewerServiceImpl.unsupportedDocumentContentTypes) it converts it to PDF with LibreOffice
 * (soffice --headless --convert-to pdf, a profile of its own; a CSV to HTML, whose table the program's
 * CSV preview reads) and stores the result in CONVERTED_<collectionPrefixName> under the same
 * metadata.documentId, replacing an earlier copy.
 * Files are read and stored as the program stores its own: its EnvironmentProperties (its
 * environment.properties, overridden by system properties), FileCrypto and FileCompressAndDecompress.
 *
 * Run: mvn -q -f stubs/converter/pom.xml compile exec:java   (after mvn install -DskipTests at the root)
 * Settings: -Dspring.kafka.bootstrap-servers (default 127.0.0.1:9092), -Dspring.data.mongodb.uri
 * (default mongodb://127.0.0.1:27017/documentViewer), -Dconverter.group (consumer group, default converter).
 * The first line printed is "ConverterHost listening on <servers> topic documentDetail", then one line a record.
 */
package stubs.converter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
import com.brivoTra.models.DocumentDetail;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

@SuppressWarnings("deprecation") // MongoClient.getDB: GridFS of the driver the program uses takes a DB
public class ConverterHost {

	private static FileCrypto crypto;

	private static FileCompressAndDecompress compression;

	private static DB db;

	private static Path profile;

	public static void main(String[] args) throws Exception {
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EnvironmentProperties.class,
				FileCrypto.class, FileCompressAndDecompress.class);
		EnvironmentProperties environment = context.getBean(EnvironmentProperties.class);
		crypto = context.getBean(FileCrypto.class);
		compression = context.getBean(FileCompressAndDecompress.class);
		MongoClientURI uri = new MongoClientURI(environment.getMongoConnectionString());
		db = new MongoClient(uri).getDB(uri.getDatabase());
		profile = Files.createTempDirectory("converter-office");

		Properties properties = new Properties();
		properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, environment.getBootstrapServer());
		properties.put(ConsumerConfig.GROUP_ID_CONFIG, System.getProperty("converter.group", "converter"));
		properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		ObjectMapper json = new ObjectMapper();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
			consumer.subscribe(List.of("documentDetail"));
			System.out.println("ConverterHost listening on " + environment.getBootstrapServer() + " topic documentDetail");
			System.out.flush();
			while (true) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					try {
						System.out.println(convert(json.readValue(record.value(), DocumentDetail.class)));
					} catch (Exception e) {
						System.out.println("failed " + record.value() + ": " + e);
					}
					System.out.flush();
				}
			}
		}
	}

	private static String convert(DocumentDetail detail) throws Exception {
		BasicDBObject query = new BasicDBObject("metadata.documentId", detail.getDocumentId());
		GridFSDBFile file = new GridFS(db, "ORIGINAL_" + detail.getCollectionPrefixName()).findOne(query);
		if (file == null || !Boolean.TRUE.equals(DocumentViewerServiceImpl.unsupportedDocumentContentTypes.get(file.getContentType()))) {
			return "skipped " + detail.getDocumentId() + (file == null ? ": no original" : ": " + file.getContentType());
		}
		String name = file.getFilename();
		String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		Path folder = Files.createTempDirectory("converter");
		Path source = folder.resolve("source" + name.substring(base.length()));
		Files.write(source, crypto.decrypt(compression.decompress(file.getInputStream().readAllBytes())));
		String format = "text/csv".equals(file.getContentType()) ? "html" : "pdf";
		Process office = new ProcessBuilder("soffice", "-env:UserInstallation=" + profile.toUri(), "--headless",
				"--convert-to", format, "--outdir", folder.toString(), source.toString())
				.redirectErrorStream(true).redirectOutput(folder.resolve("soffice.log").toFile()).start();
		office.waitFor();
		File result = folder.resolve("source." + format).toFile();
		if (!result.exists()) {
			return "not converted " + detail.getDocumentId() + ": " + Files.readString(folder.resolve("soffice.log")).trim();
		}
		GridFS converted = new GridFS(db, "CONVERTED_" + detail.getCollectionPrefixName());
		converted.remove(query);
		GridFSInputFile stored = converted.createFile(compression.compress(crypto.encrypt(Files.readAllBytes(result.toPath()))));
		stored.setMetaData(new BasicDBObject("documentId", detail.getDocumentId()));
		stored.setFilename(base + "." + format);
		stored.setContentType("html".equals(format) ? "text/html" : "application/pdf");
		stored.save();
		return "converted " + detail.getDocumentId() + " " + name;
	}
}
