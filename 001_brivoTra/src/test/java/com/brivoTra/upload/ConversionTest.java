package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Conversion to PDF of each kind the code converts, through POST /document/scanpreview, which converts
 * every posted file, merges them into one PDF and stores nothing; and of an uploaded Office file by the
 * conversion service (stubs/converter) that the upload's Kafka documentDetail message starts.
 */
class ConversionTest extends UploadTestBase {

	@Test
	void everyKindBecomesPagesOfOneMergedPdf() throws Exception {
		byte[] pdf = post("/document/scanpreview", form(
				"files", file("scan.tif", image("tiff")),
				"files", file("photo.jpg", image("jpg")),
				"files", file("shot.png", image("png")),
				"files", file("plain.txt", "Plain text line".getBytes()),
				"files", file("mail.eml", eml("Mail", "<html><body><p>Mail body</p></body></html>")),
				"files", file("outlook.msg", msg("Outlook", "Outlook body")),
				"files", file("old.doc", resource("sample.doc")),
				"files", file("new.docx", docx("Docx body")),
				"files", file("old.xls", workbook(new HSSFWorkbook(), "Xls cell")),
				"files", file("new.xlsx", workbook(new XSSFWorkbook(), "Xlsx cell"))), byte[].class).getBody();

		assertEquals(10, pages(pdf));
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			for (String expected : new String[] { "Plain text line", "Mail body", "Outlook body", "A Word 97 document",
					"Docx body", "Xls cell", "Xlsx cell" }) {
				assertTrue(text.contains(expected), expected + " missing in: " + text);
			}
		}
	}

	@Test
	void anUploadedWordFileIsViewedAsTheConvertersPdfAndDownloadedAsItWas() throws Exception {
		setting("isKafkaEnabled", true);
		startConverter();
		byte[] docx = docx("Converted letter");
		String id = documentId(post("/explorer/uploadFile", form("files", file("letter.docx", docx), "qrCode", unique("LETTER"),
				"isRevision", "false", "signDoc", "false", "isBulkUpload", "false"), Map.class).getBody());
		String converted = "CONVERTED_" + mainFileData(id).getReferenceCollectionName();
		for (int i = 0; i < 120 && dao.getGridFsFileByQuery(converted, id) == null; i++) {
			Thread.sleep(500);
		}
		String session = (String) call(HttpMethod.POST, "/document/createDocumentSession", Map.of("documentIds", List.of(id)),
				Map.class).getBody().get("documentSessionId");

		byte[] page = call(HttpMethod.GET, "/document/previewDocument?documentSessionId=" + session + "&position=0&pageno=1",
				null, byte[].class).getBody();
		try (PDDocument document = PDDocument.load(page)) {
			assertTrue(new PDFTextStripper().getText(document).contains("Converted letter"));
		}
		assertArrayEquals(docx, call(HttpMethod.GET, "/document/downloadDocument?documentSessionId=" + session + "&position=0",
				null, byte[].class).getBody());
	}
}
