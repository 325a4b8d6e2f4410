package com.brivoTra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * PDFs for the template, e-signature and sharing jobs: a one-page A4 PDF made here, stored through
 * POST /document/uploadFile (the QR code names the folder), and its text read back.
 */
public abstract class SignTestBase extends DocumentTestBase {

	@Autowired
	protected ObjectMapper json;

	/** The messages (Graph "message" objects) the mail stand-in has received for the address, oldest first. */
	protected List<JsonNode> mailsTo(String address) throws IOException {
		List<JsonNode> mails = new ArrayList<>();
		try (Stream<Path> files = Files.list(graphMailFolder()).sorted()) {
			for (Path file : (Iterable<Path>) files::iterator) {
				JsonNode mail = json.readTree(file.toFile()).get("message");
				for (JsonNode to : mail.path("toRecipients")) {
					if (address.equals(to.at("/emailAddress/address").asText())) {
						mails.add(mail);
					}
				}
			}
		}
		return mails;
	}

	/** A one-page A4 PDF with the line of text near its top. */
	protected static byte[] pdf(String text) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				stream.beginText();
				stream.setFont(PDType1Font.HELVETICA, 14);
				stream.newLineAtOffset(50, 780);
				stream.showText(text);
				stream.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	protected static String text(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/** A multipart part with a file name. */
	protected static ByteArrayResource file(String name, byte[] content) {
		return new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/** Stores the PDF as the signed-in admin through /document/uploadFile; answers the document id. */
	protected String uploadPdf(String qrCode, String fileName, byte[] pdf) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("files", file(fileName, pdf));
		body.add("qrCode", qrCode);
		body.add("isRevision", "false");
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		Map<?, ?> response = rest.exchange(url("/document/uploadFile"), HttpMethod.POST, new HttpEntity<>(body, headers),
				Map.class).getBody();
		return (String) ((Map<?, ?>) ((List<?>) response.get("fileDatas")).get(0)).get("documentId");
	}
}
