package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.models.MainFIleData;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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

		Map<?, ?> response = post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(qr)),
				"files", file("letter.txt", "the letter".getBytes()), "applicationId", application, "fileName", "file.pdf"),
				Map.class).getBody();

		String id = documentId(response);
		MainFIleData data = mainFileData(id);
		assertEquals(qr, data.getDocumentUniqueReference());
		assertEquals("Harry-Porter", data.getGroupName());
		assertEquals("Chapter-4", data.getSubGroupName());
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
		assertEquals("offer.pdf", data.getFileMetaData().getOrgFileName());
		assertEquals(1, pages(gridFsFile("ZIPPED_", data)));
	}

	@Test
	void uploadWithoutFileIsRefused() {
		String qr = unique("c6-1003") + "01";

		ResponseEntity<String> response = post("/explorer/appenduploadFile", form("qrCode", qr), String.class);

		assertEquals(HttpStatus.OK, response.getStatusCode());
		assertNull(response.getBody());
		assertNull(mongo.findOne(Query.query(Criteria.where("documentUniqueReference").is(qr)), MainFIleData.class));
	}
}
