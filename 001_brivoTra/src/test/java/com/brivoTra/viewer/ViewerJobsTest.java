/*
 * Uploads small generated files through the document endpoints and checks what the viewer
 * endpoints return: session expiry, highlighted PDF pages, image, spreadsheet, CSV and mail
 * previews, range streaming, downloads with drawings, annotation history, sent mail and audit-log
 * search. Most tests follow one path: upload returns a document id, session wraps one or more ids
 * into a document session, and later calls name a file by session id and position. The position is
 * the index into the ids passed to session. exchange picks the content type from the body and
 * returns the response whatever its status, while get, post and bytes also assert 200. Results
 * that an outside service would produce are written straight into Mongo or GridFS.
 */
package com.brivoTra.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.MainFileOcrPages;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Documents stored by /document/uploadFile (GridFS, database.type 3)
 * are viewed, streamed, downloaded, annotated, mailed and audited over HTTP by the signed-in admin.
 */
class ViewerJobsTest extends DocumentTestBase {

	/**
	 * Serialises post bodies to JSON text and parses the mail files read back from the folder.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	private IDocumentViewerDao documentViewerDao;

	@Test
	void viewerSessionsExpireAsTheCodeSetsThem() throws Exception {
		String barcode = unique("SESSION");
		String id = upload("session.pdf", pdf("Session page"), barcode);

		JsonNode created = post("/document/createDocumentSession",
				Map.of("documentIds", List.of(id), "showDownloadOption", true));
		// The expiry must fall within five minutes of three days from now. The difference is taken
		// as an absolute value, so it may lie on either side.
		LocalDateTime expiry = LocalDateTime.parse(created.get("expirationTime").asText());
		assertTrue(Duration.between(LocalDateTime.now().plusDays(3), expiry).abs().toMinutes() < 5, "3 days: " + expiry);
		assertEquals(1, get("/document/getSession?documentSessionId=" + created.get("documentSessionId").asText()).size());

		// The session is requested view-only, yet isDownloadRequired must still come back true for
		// the admin.
		JsonNode explorer = get("/explorer/createSession?fileId=" + id + "&isViewOnly=true");
		assertTrue(explorer.get("isDownloadRequired").asBoolean(), "the admin may download");
		// withNano(0) keeps the timestamp to whole seconds. Eleven days ahead is past the 10-day
		// limit, so any non-2xx answer passes.
		String tooLate = LocalDateTime.now().plusDays(11).withNano(0).toString();
		assertFalse(exchange(HttpMethod.GET, "/explorer/createSession?fileId=" + id + "&isViewOnly=true&expiryDate=" + tooLate,
				null, String.class).getStatusCode().is2xxSuccessful(), "more than 10 days is refused");

		// a signed revision in Others/Signed is the latest file of the original
		LinkedMultiValueMap<String, Object> form = form("files", "session.pdf", pdf("Signed page"));
		// The same barcode, together with isRevision and signDoc, is what links this upload to the
		// first document.
		form.add("qrCode", barcode);
		form.add("isRevision", "true");
		form.add("signDoc", "true");
		form.add("isBulkUpload", "false");
		String signedId = exchange(HttpMethod.POST, "/explorer/uploadFile", form, JsonNode.class).getBody()
				.get("fileDatas").get(0).get("documentId").asText();
		String latest = get("/explorer/getLatestFileSession?fileId=" + id).get("documentSessionId").asText();
		// getLatestFileSession answers only a session id, so the stored DOCUMENT_SESSION record is
		// read from Mongo to see which document it holds.
		org.bson.Document stored = mongo.findById(latest, org.bson.Document.class, "DOCUMENT_SESSION");
		assertEquals(signedId, stored.getList("documents", org.bson.Document.class).get(0).getString("documentId"));
	}

	@Test
	void anExpiredOrUnknownSessionIsRefused() throws Exception {
		String id = upload("expired.pdf", pdf("Expired page"), unique("EXPIRED"));
		String session = session(id);
		// Moves the session's expiry one minute into the past directly in Mongo, so the test does
		// not have to wait for it to lapse.
		mongo.updateFirst(Query.query(Criteria.where("_id").is(session)),
				Update.update("expirationDateAndTime", LocalDateTime.now().minusMinutes(1)), "DOCUMENT_SESSION");
		// Both the lapsed session and a fixed id must get 400 with DVE0004 in the body, so a
		// caller cannot tell an expired session from an unknown one.
		for (String sessionId : List.of(session, "000000000000000000000000")) {
			ResponseEntity<String> refused = exchange(HttpMethod.GET, "/document/getSession?documentSessionId=" + sessionId, null, String.class);
			assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
			assertTrue(refused.getBody().contains("DVE0004"), refused.getBody());
		}
	}

	@Test
	void sessionContentOfAPdfWithTheSearchTermHighlighted() throws Exception {
		startHighlight();
		byte[] pdf = pdf("First page", "The quick brown fox");
		String session = session(upload("fox.pdf", pdf, unique("FOX")));

		// Without a page or term, the preview returns the stored PDF byte for byte. With pageno=2
		// and a search term, it returns that page alone as a one-page PDF.
		assertArrayEquals(pdf, bytes("/document/previewDocument?documentSessionId=" + session + "&position=0"));
		byte[] page = bytes("/document/previewDocument?documentSessionId=" + session + "&position=0&pageno=2&searchterm=fox");
		try (PDDocument doc = PDDocument.load(page)) {
			assertEquals(1, doc.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(doc).contains("quick brown fox"));
			// Decoding as ISO-8859-1 maps each byte to one character. In PDF syntax, 1 1 0 rg sets
			// the fill colour to RGB (1,1,0), which is yellow.
			String content = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(content.contains("1 1 0 rg"), "the page comes back with the term marked yellow");
		}
	}

	@Test
	void sessionContentOfAnImage() throws Exception {
		byte[] png = png();
		String session = session(upload("dot.png", png, unique("DOT")));
		JsonNode vo = get("/document/getSession?documentSessionId=" + session).get(0);
		assertEquals("png", vo.get("documentType").asText());
		// Jackson's binaryValue decodes the base64 text of the field, so the thumbnail must decode
		// to at least one byte.
		assertTrue(vo.get("thumbnail").binaryValue().length > 0, "an image's thumbnail is made from it");
		JsonNode image = get("/document/previewImage?documentSessionId=" + session + "&position=0");
		// imageData must decode to exactly the uploaded PNG.
		assertArrayEquals(png, image.get("imageData").binaryValue());
	}

	@Test
	void sessionContentOfSpreadsheetsCsvAndMail() throws Exception {
		// Excel and CSV are shown from the HTML copy, and mail from its parsed fields, that the outside
		// converter (fed through Kafka's documentDetail topic) stores; they are stored here as it does.
		String csv = "name,amount\nalpha,1\n";
		String csvId = upload("table.csv", csv.getBytes(StandardCharsets.UTF_8), unique("TABLE"));
		String xlsxId = upload("book.xlsx", "not read".getBytes(StandardCharsets.UTF_8), unique("BOOK"));
		String emlId = upload("note.eml", "Subject: hi\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8), unique("NOTE"));
		// The CSV's reference collection name is reused for the workbook's files, so both uploads
		// must share it; the mail record looks up its own name.
		String prefix = prefix(csvId);
		storeConverted(csvId, prefix, "table.csv", "<html><body><table><tr><td>alpha</td></tr></table></body></html>",
				new BasicDBObject());
		// The sheetNames and noOFSheets metadata give totalSheets 2. The two tables in the HTML
		// give the two sheetDatas entries, and the style block gives styles.
		storeConverted(xlsxId, prefix, "book.xlsx",
				"<html><head><style>td{color:red}</style></head><body><table><tr><td>s1</td></tr></table>"
						+ "<table><tr><td>s2</td></tr></table></body></html>",
				new BasicDBObject("sheetNames", List.of("One", "Two")).append("noOFSheets", 2));
		// The per-sheet file carries uniqueId sheet-1. The next step sets the workbook record's
		// files list to the same id, which links the record to this GridFS file.
		storeConverted(xlsxId, prefix, "book-sheet1.html", "<table><tr><td>sheet one</td></tr></table>",
				new BasicDBObject("uniqueId", "sheet-1"));
		mongo.updateFirst(Query.query(Criteria.where("_id").is(xlsxId)),
				Update.update("files", List.of(Map.of("uniqueId", "sheet-1", "sheetName", "One"))), "MAIN_FILE_DATA");
		// Mail fields go to a plain collection named CONVERTED_EML_ plus the mail's own prefix,
		// not to GridFS.
		mongo.getCollection("CONVERTED_EML_" + prefix(emlId)).insertOne(new org.bson.Document("documentId", emlId)
				.append("subject", "hi").append("htmlBody", "body").append("attachmentNames", List.of()));
		// Positions follow this order: 0 is the CSV, 1 the workbook and 2 the mail.
		String session = session(csvId, xlsxId, emlId);

		// The expected text is the stored HTML reparsed and pretty-printed: a tbody is inserted
		// and each level is indented by one space, so the exact whitespace matters.
		assertEquals("<table>\n <tbody>\n  <tr>\n   <td>alpha</td>\n  </tr>\n </tbody>\n</table>",
				get("/document/previewDocumentCSVFiles?documentSessionId=" + session + "&position=0").get("data").asText());
		// getFileContent takes only the session id and must return the original CSV bytes of the
		// first document, not its HTML copy.
		assertEquals(csv, new String(bytes("/document/getFileContent?sessionId=" + session), StandardCharsets.UTF_8));
		JsonNode excel = get("/document/previewDocumentExcelFiles?documentSessionId=" + session + "&position=1");
		assertEquals(2, excel.get("totalSheets").asInt());
		assertEquals(2, excel.get("sheetDatas").size());
		assertEquals("td{color:red}", excel.get("styles").asText());
		JsonNode sheets = get("/document/getDocumentExcelFileSheets?documentSessionId=" + session + "&position=1");
		// binaryLength is compared with the character count, which equals the byte count only
		// because this HTML is plain ASCII in UTF-8.
		assertEquals("<table><tr><td>sheet one</td></tr></table>".length(), sheets.get("sheets").get(0).get("binaryLength").asInt());
		assertEquals("<table><tr><td>sheet one</td></tr></table>", new String(bytes("/document/getDocumentExcelFileByUniqueId?documentSessionId="
				+ session + "&position=1&uniqueId=sheet-1"), StandardCharsets.UTF_8));
		assertEquals("hi", get("/document/getMessageDetails?documentSessionId=" + session + "&position=2").get("subject").asText());
	}

	@Test
	void streamingAnswersRangeRequests() throws Exception {
		// The bytes follow i mod 251, so an offset error shows up in the comparison: byte 100 is
		// 100, byte 251 is 0 and byte 300 is 49.
		byte[] audio = new byte[5000];
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) (i % 251);
		}
		// the classic upload keeps the file as it is; the newer one zips types outside its allowed list
		LinkedMultiValueMap<String, Object> newer = form("files", "tune.mp3", audio);
		newer.add("qrCode", unique("TUNE"));
		// The newer endpoint stores the mp3 zipped, so position 1 checks that streaming gives back
		// the original bytes.
		String zipped = exchange(HttpMethod.POST, "/explorer/appenduploadFile", newer, JsonNode.class).getBody()
				.get("fileDatas").get(0).get("documentId").asText();
		// Position 0 is the classic upload and position 1 the zipped one; the same assertions must
		// hold for both.
		String session = session(upload("tune.mp3", audio, unique("TUNE")), zipped);
		for (int position = 0; position < 2; position++) {
			String query = "?documentSessionId=" + session + "&position=" + position;
			assertEquals("true", new String(bytes("/document/checkMutipartFileAvailable" + query)));
			HttpHeaders range = auth();
			// Requests bytes 100 to 199 inclusive, which is 100 bytes. The answer must be 206 with
			// Content-Range bytes 100-199/5000 and must equal copyOfRange(audio, 100, 200), whose
			// end index is exclusive.
			range.set(HttpHeaders.RANGE, "bytes=100-199");
			ResponseEntity<byte[]> part = rest.exchange(url("/document/audioStreaming" + query), HttpMethod.GET,
					new HttpEntity<>(range), byte[].class);
			assertEquals(HttpStatus.PARTIAL_CONTENT, part.getStatusCode());
			assertEquals("bytes 100-199/5000", part.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE));
			assertEquals("audio/mpeg", part.getHeaders().getContentType().toString());
			assertArrayEquals(Arrays.copyOfRange(audio, 100, 200), part.getBody());
			// Without a Range header, the video endpoint must send the whole 5000-byte file.
			assertArrayEquals(audio, bytes("/document/videoStreaming" + query));
		}
	}

	@Test
	void downloadsDrawTheDrawingsIn() throws Exception {
		byte[] pdf = pdf("Download page");
		String id = upload("download.pdf", pdf, unique("DOWNLOAD"));
		String session = session(id);
		// The answer to saveDrawings is not checked; only its effect on the download is.
		exchange(HttpMethod.POST, "/document/saveDrawings?documentSessionId=" + session + "&position=0", drawing(), String.class);

		byte[] drawn = bytes("/document/downloadDocument?documentSessionId=" + session + "&position=0");
		try (PDDocument doc = PDDocument.load(drawn)) {
			String content = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
			// In PDF syntax, 1 0 0 RG sets the stroke colour to pure red. The original-file, by-id
			// and getADocument downloads below must still equal the untouched upload.
			assertTrue(content.contains("1 0 0 RG"), "the red stroke is drawn into the page");
		}
		assertArrayEquals(pdf, bytes("/document/downloadOrgDocument?documentSessionId=" + session + "&position=0"));
		assertArrayEquals(pdf, bytes("/document/downloadDocumentByDocumentId?documentId=" + id));
		assertArrayEquals(pdf, bytes("/document/getADocumentByDocumentId?documentId=" + id));

		// an image the newer upload zipped (.jpeg is outside its allowed list) comes out with the stroke drawn in
		LinkedMultiValueMap<String, Object> newer = form("files", "photo.jpeg", jpeg());
		newer.add("qrCode", unique("PHOTO"));
		String photo = session(exchange(HttpMethod.POST, "/explorer/appenduploadFile", newer, JsonNode.class).getBody()
				.get("fileDatas").get(0).get("documentId").asText());
		// Image drawings are a flat list without page numbers. This one is a line from (0,5) to
		// (39,5) across the 40-pixel-wide black JPEG.
		exchange(HttpMethod.POST, "/document/saveDrawings?documentSessionId=" + photo + "&position=0",
				"{\"drawings\":[{\"color\":\"rgb(255, 0, 0)\",\"coOrdinates\":[[\"M\",0.0,5.0],[\"L\",39.0,5.0]]}]}", String.class);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes("/document/downloadDocument?documentSessionId=" + photo + "&position=0")));
		// Pixel (20,5) lies on that line. A red channel above 100 rather than exactly 255 allows
		// for lossy encoding of the returned image.
		assertTrue(new Color(image.getRGB(20, 5)).getRed() > 100, "the red line is drawn into the black image");

		// the OCR text is stored page by page by the outside OCR service
		for (int page = 1; page <= 2; page++) {
			// Two OCR pages are saved under the PDF's id. The download joins them as "Page n:", a
			// newline and the text, with an empty line between pages.
			MainFileOcrPages ocr = new MainFileOcrPages();
			ocr.setDocumentId(id);
			ocr.setPageNo(page);
			ocr.setOcrText("text " + page);
			mongo.save(ocr);
		}
		assertEquals("Page 1:\ntext 1\n\nPage 2:\ntext 2",
				new String(bytes("/explorer/downloadOcrText?documentSessionId=" + session + "&position=0"), StandardCharsets.UTF_8));
	}

	@Test
	void annotationsAndTheirHistory() throws Exception {
		String id = upload("notes.pdf", pdf("Annotated page"), unique("NOTES"));
		String session = session(id);
		String drawing = drawing();
		exchange(HttpMethod.POST, "/document/saveDrawings?documentSessionId=" + session + "&position=0", drawing, String.class);
		// The annotated file has two pages against the original's one, which lets the final
		// preview show that the saved copy is the one returned.
		byte[] annotated = pdf("Annotated page", "with a comment");
		ResponseEntity<String> saved = exchange(HttpMethod.POST, "/document/saveAnnotatedPdfFile?documentSessionId=" + session
				+ "&position=0", form("file", "notes.pdf", annotated), String.class);
		assertTrue(saved.getStatusCode().is2xxSuccessful());

		assertEquals(drawing, get("/document/loadDrawings?documentSessionId=" + session + "&position=0&digiSign=false").get("data").asText());
		// gethistory takes the session id in its documentId parameter, while gethistorybyid below
		// takes the real document id.
		JsonNode history = get("/document/gethistory?documentId=" + session + "&position=0&digiSign=false");
		// findValuesAsText collects every description in document order, so the list must be
		// exactly Edited then Uploaded.
		assertEquals(List.of("Edited", "Uploaded"), history.findValuesAsText("description"), "newest first");
		assertEquals(ADMIN, history.get(0).get("username").asText());
		// The newest entry's commentid fetches the drawings saved with that edit.
		JsonNode selected = get("/document/getselecteddrawings?selectedId=" + history.get(0).get("commentid").asText());
		assertEquals(drawing, selected.get("data").asText());
		List<String> all = get("/document/gethistorybyid?documentId=" + id).findValuesAsText("description");
		assertTrue(all.containsAll(List.of("Uploaded", "Edited")), all.toString());
		// the annotated copy is the one shown, with the drawings on it
		try (PDDocument doc = PDDocument.load(bytes("/document/previewDocument?documentSessionId=" + session + "&position=0"))) {
			assertEquals(2, doc.getNumberOfPages());
		}
	}

	@Test
	void mailReachesGraphWithTheAttachment() throws Exception {
		Path folder = graphMailFolder();
		byte[] pdf = pdf("Mailed page");
		String id = upload("mailed.pdf", pdf, unique("MAILED"));
		String session = session(id);
		JsonNode sent = post("/document/sendMail", Map.of("sessionId", session, "position", 0,
				"toAddress", "reader@example.org", "subject", "Your letter", "content", "<p>attached</p>"));
		assertTrue(sent.asBoolean());

		JsonNode message;
		// Every file in the folder is parsed and only those with this subject are kept, so mail
		// left by other tests does not count; exactly one must match.
		try (Stream<Path> files = Files.list(folder)) {
			List<JsonNode> messages = files.map(this::read).filter(m -> m.at("/message/subject").asText().equals("Your letter"))
					.collect(Collectors.toList());
			assertEquals(1, messages.size());
			message = messages.get(0).get("message");
		}
		assertEquals("reader@example.org", message.at("/toRecipients/0/emailAddress/address").asText());
		JsonNode attachment = message.at("/attachments/0");
		assertEquals("mailed.pdf", attachment.get("name").asText());
		// The attachment travels base64-encoded in contentBytes and must decode to the uploaded
		// PDF bytes.
		assertArrayEquals(pdf, Base64.getDecoder().decode(attachment.get("contentBytes").asText()));
		// The send must also leave a MAIL_LOGS entry under the document id.
		Map<?, ?> log = mongo.findOne(Query.query(Criteria.where("documentId").is(id)), Map.class, "MAIL_LOGS");
		assertEquals("reader@example.org", log.get("toMailAddress"));
	}

	@Test
	void auditLogListAndCountAgree() throws Exception {
		// audit-ann gets two entries and audit-bob one, so an equals filter on audit-ann must find
		// 2 in both the list and the count.
		for (String user : List.of("audit-ann", "audit-ann", "audit-bob")) {
			ResponseEntity<String> added = exchange(HttpMethod.POST, "/document/addAuditLog",
					Map.of("userName", user, "description", "Printed", "documentName", "a.pdf"), String.class);
			assertEquals("Audit log saved successfully", added.getBody());
		}
		Map<String, Object> search = Map.of("isSuperAdmin", true, "searchField", List.of(Map.of("columnName", "userName",
				"columnType", "String", "condition", "equals", "searchValue1", "audit-ann")));
		JsonNode list = post("/document/getAduitLogs?skip=0&limit=10", search);
		assertEquals(2, list.size());
		assertEquals("Printed", list.get(0).get("description").asText());
		assertEquals(2, post("/document/getAduitLogs-count?skip=0&limit=10", search).asInt());
	}

	@Test
	void auditLogCountIsTheWholeTotalAndTheUserSearchFilters() throws Exception {
		String user = unique("audit-page");
		for (int i = 0; i < 3; i++) {
			exchange(HttpMethod.POST, "/document/addAuditLog", Map.of("userName", user, "description", "Printed"), String.class);
		}
		Map<String, Object> byName = Map.of("isSuperAdmin", true, "searchField", List.of(Map.of("columnName", "userName",
				"columnType", "String", "condition", "equals", "searchValue1", user)));
		// skip 2 and limit 1 would cut a page down to one entry, yet the count must still be 3,
		// the full number of matches.
		assertEquals(3, post("/document/getAduitLogs-count?skip=2&limit=1", byName).asInt());
		String today = LocalDate.now().toString();
		// Each row holds a condition, a date and the expected count. No entry is dated after
		// tomorrow, and all three are dated today. With isSuperAdmin false, the userName given
		// limits the search to that user.
		for (String[] when : new String[][] { { "greaterThan", LocalDate.now().plusDays(1).toString(), "0" }, { "equals", today, "3" } }) {
			Map<String, Object> mine = Map.of("isSuperAdmin", false, "userName", user, "searchField", List.of(Map.of("columnName",
					"modifieldData", "columnType", "Date", "condition", when[0], "searchValue1", when[1])));
			assertEquals(Integer.parseInt(when[2]), post("/document/getAduitLogs?skip=0&limit=10", mine).size(), when[0]);
			assertEquals(Integer.parseInt(when[2]), post("/document/getAduitLogs-count?skip=0&limit=10", mine).asInt(), when[0]);
		}
	}

	@Test
	void streamingAnUnknownSessionIsAnError() {
		// The literal id none must produce a 4xx or 5xx status instead of a stream.
		assertTrue(exchange(HttpMethod.GET, "/document/videoStreaming?documentSessionId=none&position=0", null, byte[].class)
				.getStatusCode().isError());
	}

	// --- helpers

	private String upload(String name, byte[] content, String barcode) {
		LinkedMultiValueMap<String, Object> form = form("files", name, content);
		form.add("qrCode", barcode);
		// isRevision false makes each upload a new document rather than a revision of one with the
		// same barcode.
		form.add("isRevision", "false");
		ResponseEntity<JsonNode> res = exchange(HttpMethod.POST, "/document/uploadFile", form, JsonNode.class);
		// The response body is the assertion message, so a refused upload shows the server's
		// answer.
		assertEquals(HttpStatus.OK, res.getStatusCode(), String.valueOf(res.getBody()));
		return res.getBody().get("fileDatas").get(0).get("documentId").asText();
	}

	private String session(String... documentIds) throws Exception {
		// Every session opens with the download, mail and annotation options on, which the
		// download, sendMail and drawing calls use.
		JsonNode res = post("/document/createDocumentSession", Map.of("documentIds", List.of(documentIds),
				"showDownloadOption", true, "showSendMailOption", true, "showAnnotations", true));
		return res.get("documentSessionId").asText();
	}

	private String prefix(String documentId) {
		// Reads the record as a raw map; a missing id fails with NullPointerException on get.
		return (String) mongo.findById(documentId, Map.class, "MAIN_FILE_DATA").get("referenceCollectionName");
	}

	private void storeConverted(String documentId, String prefix, String name, String html, DBObject metaData) throws Exception {
		// documentId is written into the caller's metadata object, so each call needs its own
		// object.
		metaData.put("documentId", documentId);
		documentViewerDao.saveGridFsFile(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), metaData, name,
				"text/html", "CONVERTED_" + prefix);
	}

	private LinkedMultiValueMap<String, Object> form(String part, String name, byte[] content) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// Without a filename the part would be sent as a plain field rather than as a file.
		form.add(part, new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		return form;
	}

	private <T> ResponseEntity<T> exchange(HttpMethod method, String path, Object body, Class<T> type) {
		HttpHeaders headers = auth();
		// A multipart map gets the multipart content type and any other non-null body gets JSON. A
		// null body sends no content type.
		if (body instanceof LinkedMultiValueMap) {
			headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		} else if (body != null) {
			headers.setContentType(MediaType.APPLICATION_JSON);
		}
		return rest.exchange(url(path), method, new HttpEntity<>(body, headers), type);
	}

	private JsonNode get(String path) {
		ResponseEntity<JsonNode> res = exchange(HttpMethod.GET, path, null, JsonNode.class);
		assertEquals(HttpStatus.OK, res.getStatusCode(), path + " " + res.getBody());
		return res.getBody();
	}

	private JsonNode post(String path, Object body) throws Exception {
		// The body is serialised to a JSON string first, so exchange sends that text as JSON.
		ResponseEntity<JsonNode> res = exchange(HttpMethod.POST, path, JSON.writeValueAsString(body), JsonNode.class);
		assertEquals(HttpStatus.OK, res.getStatusCode(), path + " " + res.getBody());
		return res.getBody();
	}

	private byte[] bytes(String path) {
		ResponseEntity<byte[]> res = exchange(HttpMethod.GET, path, null, byte[].class);
		assertEquals(HttpStatus.OK, res.getStatusCode(), path);
		assertNotNull(res.getBody(), path);
		return res.getBody();
	}

	private JsonNode read(Path file) {
		try {
			return JSON.readTree(file.toFile());
		} catch (Exception e) {
			// Wraps checked read errors so the method can be used in a stream's map step.
			throw new IllegalStateException(e);
		}
	}

	/** A red stroke on page 1, as the viewer sends it. */
	private static String drawing() {
		// Each stroke is a colour plus M and L steps: a move to (72,100), then a line to
		// (300,120).
		return "{\"data\":[{\"pageNumber\":1,\"drawingCoOrdinates\":[{\"color\":\"rgb(255, 0, 0)\","
				+ "\"coOrdinates\":[[\"M\",72.0,100.0],[\"L\",300.0,120.0]]}]}]}";
	}

	/**
	 * Produces one page per string, each with its text in 14-point Helvetica at (72,700) near the
	 * top of a default page. Two strings give the two-page files the highlight and annotation
	 * tests use.
	 */
	static byte[] pdf(String... pages) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 14);
					cs.newLineAtOffset(72, 700);
					cs.showText(text);
					cs.endText();
				}
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 40 by 30 all-black JPEG, so a red line drawn on it can be detected by its red channel.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", out);
		return out.toByteArray();
	}

	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// One red pixel at (10,10) on black.
		image.setRGB(10, 10, Color.RED.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
