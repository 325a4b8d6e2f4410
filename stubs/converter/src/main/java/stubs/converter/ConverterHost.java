/*
 * Stand-in for the outside document-conversion service of 001_brivoTra (com.brivoTra). The program
 * sends {documentId, collectionPrefixName} to the Kafka topic documentDetail after each upload or
 * append; this consumer reads that document's GridFS file from ORIGINAL_<collectionPrefixName>, and
 * when its content type is one the program's viewer sessions read from CONVERTED_
 * (DocumentViewerServiceImpl.unsupportedDocumentContentTypes) it converts it to PDF with LibreOffice
 * (soffice --headless --convert-to pdf, a profile of its own; a CSV to HTML, whose table the program's
 * CSV preview reads) and stores the result in CONVERTED_<collectionPrefixName> under the same
 * metadata.documentId, replacing an earlier copy.
 * Files are read and stored by the program's own classes: its EnvironmentProperties (its
 * environment.properties, overridden by system properties), MongoConfig, DocumentViewerDaoImpl (GridFS,
 * encrypted and compressed), FileCrypto and FileCompressAndDecompress.
 *
 * Run: mvn -q -f stubs/converter/pom.xml compile exec:java   (after mvn install -DskipTests at the root)
 * Settings: -Dspring.kafka.bootstrap-servers (default 127.0.0.1:9092), -Dspring.data.mongodb.uri
 * (default mongodb://127.0.0.1:27017/documentViewer), -Dconverter.group (consumer group, default converter).
 * The first line printed is "ConverterHost listening on <servers> topic documentDetail", then one line a record.
 */
package stubs.converter;

import java.io.ByteArrayInputStream;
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
import org.bson.types.ObjectId;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.brivoTra.MongoConfig;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.DocumentViewerDaoImpl;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
import com.brivoTra.models.DocumentDetail;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.gridfs.GridFSDBFile;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class ConverterHost {

	private static FileCrypto crypto;

	private static FileCompressAndDecompress compression;

	private static IDocumentViewerDao dao;

	private static Path profile;

	public static void main(String[] args) throws Exception {
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EnvironmentProperties.class,
				MongoConfig.class, FileCrypto.class, FileCompressAndDecompress.class, DocumentViewerDaoImpl.class);
		EnvironmentProperties environment = context.getBean(EnvironmentProperties.class);
		crypto = context.getBean(FileCrypto.class);
		compression = context.getBean(FileCompressAndDecompress.class);
		dao = context.getBean(IDocumentViewerDao.class);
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
		GridFSDBFile file = dao.getGridFsFileByQuery("ORIGINAL_" + detail.getCollectionPrefixName(), detail.getDocumentId());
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
		String converted = "CONVERTED_" + detail.getCollectionPrefixName();
		GridFSDBFile earlier = dao.getGridFsFileByQuery(converted, detail.getDocumentId());
		if (earlier != null) {
			dao.removeGridFsFile((ObjectId) earlier.getId(), converted);
		}
		dao.saveGridFsFile(new ByteArrayInputStream(Files.readAllBytes(result.toPath())),
				new BasicDBObject("documentId", detail.getDocumentId()), base + "." + format,
				"html".equals(format) ? "text/html" : "application/pdf", converted);
		return "converted " + detail.getDocumentId() + " " + name;
	}
}
