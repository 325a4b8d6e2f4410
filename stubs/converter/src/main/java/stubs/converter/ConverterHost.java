/*
 * Stand-in for the outside document-conversion service of 001_brivoTra (com.brivoTra). The program
 * sends {documentId, collectionPrefixName} to the Kafka topic documentDetail after each upload or
 * append; this consumer reads that document's GridFS file from ORIGINAL_<collectionPrefixName>, and
 * when it is one that LibreOffice opens as a document it converts it with LibreOffice (soffice
 * --headless --convert-to, a profile of its own): Word files and plain text to PDF, which the program's
 * previewDocument reads; a CSV to HTML, whose table previewDocumentCSVFiles reads; an Excel workbook to
 * HTML, one table a sheet, with its sheet names (metadata sheetNames, noOFSheets), which
 * previewDocumentExcelFiles reads. The result is stored in CONVERTED_<collectionPrefixName> under the
 * same metadata.documentId, replacing an earlier copy. Other types the program's sessions read from
 * CONVERTED_ (DocumentViewerServiceImpl.unsupportedDocumentContentTypes: TIFF, video, audio, octet-stream)
 * are skipped, and the program falls back to the original.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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

	/** The content types converted, each with LibreOffice's output format. */
	private static final Map<String, String> FORMATS = Map.of("application/msword", "pdf",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "pdf", "text/plain", "pdf",
			"text/csv", "html", "application/vnd.ms-excel", "html",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "html");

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
		String format = file == null ? null : FORMATS.get(file.getContentType());
		if (format == null) {
			return "skipped " + detail.getDocumentId() + (file == null ? ": no original" : ": " + file.getContentType());
		}
		String name = file.getFilename();
		String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		Path folder = Files.createTempDirectory("converter");
		Path source = folder.resolve("source" + name.substring(base.length()));
		Files.write(source, crypto.decrypt(compression.decompress(file.getInputStream().readAllBytes())));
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
		BasicDBObject metadata = new BasicDBObject("documentId", detail.getDocumentId());
		if (file.getContentType().contains("excel") || file.getContentType().contains("spreadsheet")) {
			try (Workbook workbook = WorkbookFactory.create(source.toFile(), null, true)) {
				List<String> sheetNames = new ArrayList<>();
				workbook.forEach(sheet -> sheetNames.add(sheet.getSheetName()));
				metadata.append("sheetNames", sheetNames).append("noOFSheets", sheetNames.size());
			}
		}
		dao.saveGridFsFile(new ByteArrayInputStream(Files.readAllBytes(result.toPath())), metadata, base + "." + format,
				"html".equals(format) ? "text/html" : "application/pdf", converted);
		return "converted " + detail.getDocumentId() + " " + name;
	}
}
