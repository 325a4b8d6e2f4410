package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Conversion to PDF of each kind the code converts, through POST /document/scanpreview, which converts
 * every posted file, merges them into one PDF and stores nothing.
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
}
