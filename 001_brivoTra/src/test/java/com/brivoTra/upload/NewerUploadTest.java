/*
 * Covers /explorer/appenduploadFile, which these tests expect to merge the posted files into one
 * PDF, keep it as a ZIPPED_ GridFS copy, and file it by the QR on the first page. Later tests open
 * stored ids in a document session through /document/createDocumentSession and read pages or text
 * back through it; one session mixes in a record from the classic endpoint. Refusals show up as
 * DVE codes in the body, and a request with no file gets an empty 200 answer.
 */
package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.models.MainFIleData;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The newer pipeline: POST /explorer/appenduploadFile (DocumentUploadRequestVo). */
class NewerUploadTest extends UploadTestBase {

	@Test
	void severalFilesAreMergedFiledByTheQrOnTheFirstPageAndAnnounced() throws Exception {
		setting("virus.scanner.enable", true);
		setting("isKafkaEnabled", true);
		String application = application(unique("newer"));
		String qr = unique("c4-1001") + "01";

		// No qrCode is posted, so the filing must come from the QR in cover.pdf, the first file.
		Map<?, ?> response = post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(qr)),
				"files", file("letter.txt", "the letter".getBytes()), "applicationId", application, "fileName", "file.pdf"),
				Map.class).getBody();

		String id = documentId(response);
		MainFIleData data = mainFileData(id);
		assertEquals(qr, data.getDocumentUniqueReference());
		// The c4 prefix is expected to give group Harry-Porter and sub-group Chapter-4.
		assertEquals("Harry-Porter", data.getGroupName());
		assertEquals("Chapter-4", data.getSubGroupName());
		// The cover page plus one page for the text file makes 2 pages in the ZIPPED_ copy.
		assertEquals(2, pages(gridFsFile("ZIPPED_", data)));
		assertTrue(kafkaMessageWith("documentDetail", id));
	}

	@Test
	void oneWordFileIsConvertedToPdfByLibreOffice() throws Exception {
		String application = application(unique("docx"));
		String qr = unique("c5-1002") + "01";

		Map<?, ?> response = post("/explorer/appenduploadFile", form("files", file("offer.docx", docx("An offer")),
				"applicationId", application, "qrCode", qr), Map.class).getBody();

		MainFIleData data = mainFileData(documentId(response));
		// A single Word file is stored under its own name with the extension changed to .pdf.
		assertEquals("offer.pdf", data.getFileMetaData().getOrgFileName());
		// The one-line document converts to a single page.
		assertEquals(1, pages(gridFsFile("ZIPPED_", data)));
	}

	@Test
	void duplicateQrIsRefusedAfterAnUnreadableScan() throws Exception {
		String application = application(unique("dupnew"));
		String qr = unique("c5-1003") + "01";
		assertEquals(HttpStatus.OK, post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(qr)),
				"applicationId", application, "qrCode", qr), String.class).getStatusCode());

		// A body that is not a PDF, sent with no qrCode, gets DVE0014.
		ResponseEntity<String> unreadable = post("/explorer/appenduploadFile", form("files",
				file("scan.pdf", "not a pdf".getBytes()), "applicationId", application), String.class);
		assertTrue(unreadable.getBody().contains("DVE0014"), unreadable.getBody());

		ResponseEntity<String> again = post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(qr)),
				"applicationId", application, "qrCode", qr), String.class);

		// Only the body is asserted to carry DVE0015; the status code is not checked and appears
		// only in the failure message.
		assertTrue(again.getBody() != null && again.getBody().contains("DVE0015"), again.getStatusCode() + " " + again.getBody());
	}

	@Test
	void sessionOfANewerAndAClassicUploadShowsBoth() throws Exception {
		String application = application(unique("mixed"));
		String first = unique("c4-1001") + "01";
		// Two references built the same way: the first is uploaded through the newer endpoint, the
		// second through the classic one.
		String second = unique("c4-1001") + "01";
		String zipped = documentId(post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(first)),
				"applicationId", application, "qrCode", first), Map.class).getBody());
		byte[] pdf = pdfWithQr(second);
		String classic = documentId(post("/explorer/uploadFile", form("files", file("letter.pdf", pdf), "qrCode", second,
				"applicationId", application, "isRevision", "false", "signDoc", "false", "isBulkUpload", "false"), Map.class).getBody());
		String session = (String) call(HttpMethod.POST, "/document/createDocumentSession",
				Map.of("documentIds", List.of(zipped, classic)), Map.class).getBody().get("documentSessionId");

		// Position 1 is the second id of the session, the classic upload, and its preview equals
		// the posted PDF bytes.
		assertArrayEquals(pdf, call(HttpMethod.GET,
				"/document/previewDocument?documentSessionId={s}&position=1", null, byte[].class, session).getBody());
	}

	@Test
	void fileContentOfANewerUploadIsItsText() throws Exception {
		String qr = unique("c4-1001") + "01";
		String id = documentId(post("/explorer/appenduploadFile", form("files", file("table.csv", "name,amount\nalpha,1\n".getBytes()),
				"applicationId", application(unique("csv")), "qrCode", qr), Map.class).getBody());
		String session = (String) call(HttpMethod.POST, "/document/createDocumentSession",
				Map.of("documentIds", List.of(id)), Map.class).getBody().get("documentSessionId");

		// For a CSV upload, the text comes back exactly as posted, line breaks included.
		assertEquals("name,amount\nalpha,1\n", call(HttpMethod.GET,
				"/document/getFileContent?sessionId={s}", null, String.class, session).getBody());
	}

	@Test
	void uploadWithoutFileIsRefused() {
		String qr = unique("c6-1003") + "01";

		// The form holds only a qrCode and no files.
		ResponseEntity<String> response = post("/explorer/appenduploadFile", form("qrCode", qr), String.class);

		// No file gives status 200 with an empty body rather than an error, and nothing is saved
		// under the QR.
		assertEquals(HttpStatus.OK, response.getStatusCode());
		assertNull(response.getBody());
		assertNull(mongo.findOne(Query.query(Criteria.where("documentUniqueReference").is(qr)), MainFIleData.class));
	}
}
