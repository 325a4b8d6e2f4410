/*
 * Builds request bodies and sample files in memory for upload tests, sends them as multipart
 * posts, and reads the results back from Mongo, GridFS and Kafka. Per-test settings live in a
 * static map. A before-each hook puts that map at the front of the Spring environment's property
 * sources, so its values override other sources. An after-each hook empties the map, so no setting
 * reaches the next test. Because the map is registered by reference, a test only needs to call
 * setting(...) before the request that should see the value.
 */
package com.brivoTra.upload;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mongodb.gridfs.GridFSDBFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Uploads against the hosts .ci/run starts (README): clamd on 127.0.0.1:3310, the barcode stand-in on
 * :5000, Kafka on :9092, SFTP on :2222, S3Mock on :9090. A test turns a host on by a setting that holds
 * for that test only (EnvironmentProperties reads the settings at each call).
 */
public abstract class UploadTestBase extends DocumentTestBase {

	/**
	 * Static, so every test instance writes to the one map already registered as the uploadTest
	 * source. Because the map is changed in place, a value stored by setting() is seen on the next
	 * property lookup, and clear() removes it the same way.
	 */
	private static final Map<String, Object> SETTINGS = new HashMap<>();

	@Autowired
	private ConfigurableEnvironment environment;

	@Autowired
	protected IDocumentViewerDao dao;

	@Autowired
	protected DocumentViewerServiceImpl viewerService;

	@BeforeEach
	void folders() {
		for (String key : new String[] { "convertion.path", "preview.path", "bulkupload.file.path" }) {
			new File(environment.getProperty(key)).mkdirs();
		}
		// Tests that reuse a cached Spring context share one environment, so the contains check
		// stops the source being added again on every test. addFirst ranks these settings above
		// the application's own properties.
		if (!environment.getPropertySources().contains("uploadTest")) {
			environment.getPropertySources().addFirst(new MapPropertySource("uploadTest", SETTINGS));
		}
	}

	@AfterEach
	void resetSettings() {
		// The source stays registered but is now empty, so lookups fall through to the other
		// sources again.
		SETTINGS.clear();
	}

	protected void setting(String key, Object value) {
		// Values are stored as text: setting("x", 3) stores "3", and a null value stores the word
		// "null" instead of removing the key.
		SETTINGS.put(key, String.valueOf(value));
	}

	/**
	 * getFilename is overridden because a plain ByteArrayResource reports no filename, and the
	 * multipart writer needs one to send the part as a file rather than as a plain field.
	 */
	protected static Resource file(String name, byte[] content) {
		return new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/**
	 * The varargs are read as name, value pairs, so form("a", 1, "b", 2) gives a→[1] and b→[2]. A
	 * repeated name adds another value under that key. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
	 */
	protected static MultiValueMap<String, Object> form(Object... namesAndValues) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.add((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return body;
	}

	protected <T> ResponseEntity<T> post(String path, MultiValueMap<String, Object> body, Class<T> type) {
		// Headers come from auth(), so the upload is sent as the signed-in user. The multipart
		// content type has to be set explicitly for the map to be written as form parts.
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return rest.exchange(url(path), HttpMethod.POST, new HttpEntity<>(body, headers), type);
	}

	/** The id of the first document of an upload answer. */
	protected static String documentId(Map<?, ?> response) {
		// Only the first entry is read, even when several files were uploaded. A missing fileDatas
		// list fails with NullPointerException, and an empty one fails with
		// IndexOutOfBoundsException.
		return (String) ((Map<?, ?>) ((List<?>) response.get("fileDatas")).get(0)).get("documentId");
	}

	protected static byte[] qrPng(String text) throws Exception {
		// Encodes the text as a 240 by 240 QR matrix and copies it pixel by pixel: set modules
		// become black (0) and all others white (0xFFFFFF).
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A one-page PDF with the QR code of the text on it, as a scanner makes it. */
	protected static byte[] pdfWithQr(String text) throws Exception {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			document.addPage(page);
			BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(qrPng(text)));
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				// Draws the code at x 50, y 500 in PDF points, scaled to 200 by 200, which places
				// it in the upper part of the default page. The content stream has to close before
				// save, which the try block ensures.
				content.drawImage(LosslessFactory.createFromImage(document, image), 50, 500, 200, 200);
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	protected static int pages(byte[] pdf) throws Exception {
		// Parses the whole PDF only to count its pages; the try block closes the document.
		try (PDDocument document = PDDocument.load(pdf)) {
			return document.getNumberOfPages();
		}
	}

	protected MainFIleData mainFileData(String documentId) {
		return mongo.findById(documentId, MainFIleData.class);
	}

	/** A document's file in GridFS, read back through the program's own decompress and decrypt. */
	protected byte[] gridFsFile(String collectionPrefix, MainFIleData data) throws Exception {
		// The GridFS bucket name is the given prefix plus the record's reference collection name,
		// and the file is looked up by the record's id as text. A missing file yields null instead
		// of an exception.
		GridFSDBFile file = dao.getGridFsFileByQuery(collectionPrefix + data.getReferenceCollectionName(),
				data.get_id().toString());
		return file == null ? null : viewerService.getDecryptedAndUncompressedFile(file.getInputStream());
	}

	/** Every message on a Kafka topic of the broker at 127.0.0.1:9092, as text. */
	protected static List<String> kafkaMessages(String topic) {
		Properties properties = new Properties();
		properties.put("bootstrap.servers", "127.0.0.1:9092");
		properties.put("key.deserializer", StringDeserializer.class.getName());
		properties.put("value.deserializer", StringDeserializer.class.getName());
		List<String> messages = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
			// Assigns the partitions directly instead of subscribing, so no consumer group is
			// involved. It then seeks to the start and records each partition's end offset at that
			// moment, so messages sent after this point are not read.
			List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
					.map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
			consumer.assign(partitions);
			consumer.seekToBeginning(partitions);
			Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
			long deadline = System.currentTimeMillis() + 15000;
			// Polls until every partition has reached its recorded end or 15 seconds have passed.
			// If the broker is slow, the method returns whatever it has read so far instead of
			// waiting indefinitely.
			while (partitions.stream().anyMatch(p -> consumer.position(p) < ends.get(p))
					&& System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
					messages.add(record.value());
				}
			}
		}
		return messages;
	}

	/** Waits until a message on the topic holds the text (the producer sends in the background). */
	protected static boolean kafkaMessageWith(String topic, String text) throws InterruptedException {
		// Rereads the whole topic from the start every 500 ms for up to 20 seconds. A single pass
		// can take up to 15 seconds and the last pass may start just before the deadline, so the
		// total wait can exceed 20 seconds.
		long deadline = System.currentTimeMillis() + 20000;
		do {
			if (kafkaMessages(topic).stream().anyMatch(m -> m.contains(text))) {
				return true;
			}
			Thread.sleep(500);
		} while (System.currentTimeMillis() < deadline);
		return false;
	}

	/** An Outlook .msg: the compound file with the subject and body streams Outlook writes. */
	protected static byte[] msg(String subject, String body) throws Exception {
		try (org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem();
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Each stream holds UTF-16LE text inside an in-memory POIFS compound file, which is
			// then serialised to bytes.
			fs.createDocument(new java.io.ByteArrayInputStream(subject.getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_0037001F");
			fs.createDocument(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_1000001F");
			fs.writeFilesystem(out);
			return out.toByteArray();
		}
	}

	protected static byte[] eml(String subject, String html) {
		// A minimal single-part message with CRLF line ends; the empty line after the headers
		// separates them from the HTML body.
		return ("From: sender@example.org\r\nTo: reader@example.org\r\nSubject: " + subject
				+ "\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + html + "\r\n").getBytes(StandardCharsets.UTF_8);
	}

	protected static byte[] image(String format) throws Exception {
		// Creates a 120 by 80 RGB image, black by default, with a 100 by 60 rectangle filled in
		// the graphics default colour. ImageIO.write returns false and writes nothing for a format
		// it has no writer for, which leaves the array empty.
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.fillRect(10, 10, 100, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	protected static byte[] docx(String text) throws Exception {
		try (org.apache.poi.xwpf.usermodel.XWPFDocument document = new org.apache.poi.xwpf.usermodel.XWPFDocument();
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// One paragraph holding a single run with the text.
			document.createParagraph().createRun().setText(text);
			document.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * Writes the cells as text across row 0 of a new sheet named one. Passing an HSSF or XSSF
	 * workbook selects .xls or .xlsx bytes. The workbook is closed here, so the caller cannot
	 * reuse it.
	 */
	protected static byte[] workbook(org.apache.poi.ss.usermodel.Workbook workbook, String... cells) throws Exception {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			org.apache.poi.ss.usermodel.Row row = workbook.createSheet("one").createRow(0);
			for (int i = 0; i < cells.length; i++) {
				row.createCell(i).setCellValue(cells[i]);
			}
			workbook.write(out);
			workbook.close();
			return out.toByteArray();
		}
	}

	protected static byte[] resource(String name) throws Exception {
		// Reads a classpath file under /upload/. A missing resource gives a null stream, which
		// IOUtils rejects with an exception.
		try (java.io.InputStream in = UploadTestBase.class.getResourceAsStream("/upload/" + name)) {
			return org.apache.commons.io.IOUtils.toByteArray(in);
		}
	}
}
