/*
 * Posts files to the classic upload endpoints and checks what was stored: the MongoDB record, the
 * ORIGINAL_ GridFS bytes, the documentUploadResponse collection and the Kafka documentDetail
 * topic. Refusals are checked by HTTP status, by a DVE error code in the body, and by the absence
 * of any record under the QR code. The virus scanner and Kafka are switched on per test through
 * setting.
 */
package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.models.MainFIleData;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * The classic pipeline: virus scan, barcode, classification, folders, MAIN_FILE_DATA, storage by
 * database.type, Kafka documentDetail and the versioning aspect.
 */
class ClassicUploadTest extends UploadTestBase {

	@Test
	void scannedPdfIsFiledByItsQrCodeStoredAndAnnounced() throws Exception {
		setting("virus.scanner.enable", true);
		setting("isKafkaEnabled", true);
		String qr = unique("c2-1002") + "01";
		byte[] pdf = pdfWithQr(qr);

		// This call sends no QR code or application, so the filing asserted below has to come from
		// the QR read inside the PDF.
		Map<?, ?> response = post("/document/uploadFile", form("files", file("scan.pdf", pdf), "isRevision", "false"), Map.class).getBody();

		String id = documentId(response);
		// A QR starting with c2-1002 is expected to file under group Java and sub-group Chapter-2.
		assertEquals("Java", response.get("groupName"));
		assertEquals("Chapter-2", response.get("subGroupName"));
		MainFIleData data = mainFileData(id);
		assertEquals(qr, data.getDocumentUniqueReference());
		assertEquals("Chapter-2", data.getSubGroupName());
		// The stored original equals the posted bytes, so the PDF is kept unchanged.
		assertArrayEquals(pdf, gridFsFile("ORIGINAL_", data));
		// The upload answer is also saved in documentUploadResponse, where it is found by the
		// document id inside fileDatas.
		assertTrue(mongo.exists(Query.query(Criteria.where("fileDatas.documentId").is(id)), "documentUploadResponse"));
		assertTrue(kafkaMessageWith("documentDetail", id));
	}

	@Test
	void fileTheScannerFlagsIsRefused() {
		setting("virus.scanner.enable", true);
		String qr = unique("c1-1001") + "01";
		String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-" + "STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

		ResponseEntity<String> response = post("/explorer/uploadFile",
				form("files", file("note.txt", eicar.getBytes(StandardCharsets.US_ASCII)), "qrCode", qr,
						"isRevision", "false", "signDoc", "false", "isBulkUpload", "false"), String.class);

		// A flagged file gets 400 with DVE0018, and no record is saved under its QR code.
		assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
		assertTrue(response.getBody().contains("DVE0018"), response.getBody());
		assertNull(mongo.findOne(Query.query(Criteria.where("documentUniqueReference").is(qr)), MainFIleData.class));
	}

	@Test
	void duplicateQrIsRefusedAfterAnUnreadableScan() throws Exception {
		String application = application(unique("dup"));
		String qr = unique("c1-1001") + "01";
		MultiValueMap<String, Object> upload = form("files", file("first.pdf", pdfWithQr(qr)), "qrCode", qr,
				"applicationId", application, "isRevision", "false", "signDoc", "false", "isBulkUpload", "false");
		// The first upload with this QR must succeed; otherwise the duplicate check below would
		// prove nothing.
		assertEquals(HttpStatus.OK, post("/explorer/uploadFile", upload, String.class).getStatusCode());
		// A body that is not a PDF fails with DVE0014; this failure in between must not change the
		// outcome of the repeat below.
		ResponseEntity<String> unreadable = post("/document/uploadFile",
				form("files", file("scan.pdf", "not a pdf".getBytes(StandardCharsets.US_ASCII)), "isRevision", "false"), String.class);
		assertTrue(unreadable.getBody().contains("DVE0014"), unreadable.getBody());

		// The identical form is posted again, and the QR already stored makes it fail with 400 and
		// DVE0015.
		ResponseEntity<String> again = post("/explorer/uploadFile", upload, String.class);

		assertEquals(HttpStatus.BAD_REQUEST, again.getStatusCode());
		assertTrue(again.getBody().contains("DVE0015"), again.getBody());
	}

	@Test
	void appendUploadOldMergesTheFilesIntoOnePdf() throws Exception {
		String application = application(unique("merge"));
		String qr = unique("c3-1003") + "01";

		// A PNG and a text file sent in one request are merged into one stored PDF under the given
		// fileName.
		Map<?, ?> response = post("/explorer/appenduploadFileOld",
				form("files", file("page.png", qrPng("first page")), "files", file("notes.txt", "second page".getBytes()),
						"applicationId", application, "qrCode", qr, "fileName", "bundle.pdf",
						"isRevision", "false", "signDoc", "false"), Map.class).getBody();

		MainFIleData data = mainFileData(documentId(response));
		// Filed under group Myth-space, with the application id stored as the user account id.
		assertEquals("Myth-space", data.getGroupName());
		assertEquals(application, data.getUserAccountId());
		assertEquals("bundle.pdf", data.getFileMetaData().getOrgFileName());
		// One page for each posted file: 2.
		assertEquals(2, pages(gridFsFile("ORIGINAL_", data)));
	}
}
