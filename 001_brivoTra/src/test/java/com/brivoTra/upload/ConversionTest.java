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
 * conversion service (stubs/converter) that the upload's Kafka documentDetail message starts: a Word file
 * is viewed as PDF pages, a workbook as one HTML table a sheet.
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
		byte[] docx = docx("Converted letter");
		String session = uploadConverted("letter.docx", docx);

		byte[] page = call(HttpMethod.GET, "/document/previewDocument?documentSessionId=" + session + "&position=0&pageno=1",
				null, byte[].class).getBody();
		try (PDDocument document = PDDocument.load(page)) {
			assertTrue(new PDFTextStripper().getText(document).contains("Converted letter"));
		}
		assertArrayEquals(docx, call(HttpMethod.GET, "/document/downloadDocument?documentSessionId=" + session + "&position=0",
				null, byte[].class).getBody());
	}

	@Test
	void anUploadedWorkbookIsViewedAsOneTableASheet() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		workbook.createSheet("Costs").createRow(0).createCell(0).setCellValue("Rent");
		String session = uploadConverted("book.xlsx", workbook(workbook, "Salary")); // the helper adds the sheet "one"

		Map<?, ?> excel = call(HttpMethod.GET, "/document/previewDocumentExcelFiles?documentSessionId=" + session + "&position=0",
				null, Map.class).getBody();
		assertEquals(List.of("Costs", "one"), excel.get("sheetNames"));
		assertEquals(2, excel.get("totalSheets"));
		List<?> sheets = (List<?>) excel.get("sheetDatas");
		assertEquals(2, sheets.size());
		assertTrue(((String) sheets.get(0)).contains("Rent") && ((String) sheets.get(1)).contains("Salary"), sheets.toString());
	}

	/** Uploads a file with the conversion stand-in running and opens it in a session once its converted copy is stored. */
	private String uploadConverted(String name, byte[] content) throws Exception {
		setting("isKafkaEnabled", true);
		startConverter();
		String id = documentId(post("/explorer/uploadFile", form("files", file(name, content), "qrCode", unique("CONVERTED"),
				"isRevision", "false", "signDoc", "false", "isBulkUpload", "false"), Map.class).getBody());
		String converted = "CONVERTED_" + mainFileData(id).getReferenceCollectionName();
		for (int i = 0; i < 120 && dao.getGridFsFileByQuery(converted, id) == null; i++) {
			Thread.sleep(500);
		}
		return (String) call(HttpMethod.POST, "/document/createDocumentSession", Map.of("documentIds", List.of(id)),
				Map.class).getBody().get("documentSessionId");
	}
}
