/*
 * Exercises the append and preview endpoints over HTTP. Each append test first stores a one-page
 * PDF, either through storedPdf or through the newer /explorer/appenduploadFile endpoint. It then
 * posts more files to /explorer/appenddocument with the stored id and counts the pages of the
 * ORIGINAL_ GridFS copy. With the convertToPdf setting on, the tests also append HEIC, HEIF, EML
 * and plain-text files, and each must add exactly one page. The preview tests post a video or a
 * mail file and check only the returned bytes or map.
 */
package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.models.MainFIleData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** Pages appended to a stored document, and the previews made before an upload (nothing stored). */
class AppendAndPreviewTest extends UploadTestBase {

	/**
	 * Stores a PDF carrying the given QR content under the given application through the classic
	 * /explorer/uploadFile endpoint, with the revision, signing and bulk flags off. It then reads
	 * back the MainFIleData record whose id the response carries, which the append tests use as
	 * their one-page starting document.
	 */
	private MainFIleData storedPdf(String application, String qr) throws Exception {
		Map<?, ?> response = post("/explorer/uploadFile", form("files", file("first.pdf", pdfWithQr(qr)), "qrCode", qr,
				"applicationId", application, "isRevision", "false", "signDoc", "false", "isBulkUpload", "false"),
				Map.class).getBody();
		return mainFileData(documentId(response));
	}

	@Test
	void appendDocumentAddsThePagesInPlace() throws Exception {
		MainFIleData data = storedPdf(application(unique("append")), unique("c1-1002") + "01");

		String answer = post("/explorer/appenddocument", form("files", file("more.pdf", pdfWithQr("more")),
				"documentId", data.get_id().toString(), "enableVersion", "false"), String.class).getBody();

		assertEquals("Appended successfully", answer);
		// One stored page plus the single page of more.pdf gives 2, read through the same record,
		// so the append changed the existing document rather than making a new one.
		assertEquals(2, pages(gridFsFile("ORIGINAL_", data)));

		// with convertToPdf, a HEIC photo goes through `magick` (stubs/imagemagick on the PATH) to a JPG, then a page
		setting("convertToPdf", true);
		File heic = File.createTempFile("photo", ".heic");
		// Draws a 64x48 red image with the ImageMagick convert command and requires exit code 0,
		// so a missing tool fails here rather than inside the append.
		assertEquals(0, new ProcessBuilder("convert", "-size", "64x48", "xc:red", heic.getPath()).inheritIO().start().waitFor());
		post("/explorer/appenddocument", form("files", file("photo.heic", Files.readAllBytes(heic.toPath())),
				"documentId", data.get_id().toString(), "enableVersion", "false"), String.class);
		// The converted photo adds exactly one page: 2 + 1 = 3.
		assertEquals(3, pages(gridFsFile("ORIGINAL_", data)));
		heic.delete();
	}

	@Test
	void appendDocumentTakesSeveralFilesAndConvertsMailTextAndPhotos() throws Exception {
		MainFIleData data = storedPdf(application(unique("several")), unique("c1-1004") + "01");
		String id = data.get_id().toString();

		// Two PDFs sent under the same files key in one request each add a page: 1 + 2 = 3.
		post("/explorer/appenddocument", form("files", file("two.pdf", pdfWithQr("two")), "files", file("three.pdf", pdfWithQr("three")),
				"documentId", id, "enableVersion", "false"), String.class);
		assertEquals(3, pages(gridFsFile("ORIGINAL_", data)));

		// with convertToPdf: a mail with a text and an HTML part, a Cyrillic text, and a photo named .heif (ffmpeg reads it)
		setting("convertToPdf", true);
		// A raw mail with CRLF line ends whose multipart/alternative body holds the same sentence
		// once as text and once as HTML.
		byte[] mail = ("From: sender@example.org\r\nSubject: Report\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/alternative; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee the report\r\n"
				+ "--b\r\nContent-Type: text/html\r\n\r\n<p>See the report</p>\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
		// Each file goes in its own request and must get the success text back; the Cyrillic text
		// checks UTF-8 handling, and the .heif file carries PNG bytes.
		for (Object file : List.of(file("note.eml", mail), file("note.txt", "Привет мир".getBytes(StandardCharsets.UTF_8)),
				file("photo.heif", image("png")))) {
			assertEquals("Appended successfully", post("/explorer/appenddocument", form("files", file, "documentId", id,
					"enableVersion", "false"), String.class).getBody());
		}
		// Three more single-page files on top of the three pages above: 3 + 3 = 6.
		assertEquals(6, pages(gridFsFile("ORIGINAL_", data)));
	}

	@Test
	void uploadAppendDocumentWithVersionStoresANewVersion() throws Exception {
		String application = application(unique("version"));
		String qr = unique("c2-1003") + "01";
		MainFIleData first = storedPdf(application, qr);

		// With enableVersion true, the append is addressed by QR code and appId instead of a
		// document id, and must create a second record rather than change the first.
		post("/explorer/uploadappenddocument", form("files", file("more.pdf", pdfWithQr("more")), "qrCode", qr,
				"appId", application, "enableVersion", "true"), String.class);

		List<MainFIleData> versions = mongo.find(Query.query(Criteria.where("documentUniqueReference").is(qr)),
				MainFIleData.class);
		assertEquals(2, versions.size());
		// The new version is the record whose id differs from the first; the size check above
		// guarantees there is exactly one such record.
		MainFIleData latest = versions.stream().filter(v -> !v.get_id().equals(first.get_id())).findFirst().get();
		assertEquals(2, latest.getFileMetaData().getVersionNumber());
		assertEquals(2, pages(gridFsFile("ORIGINAL_", latest)));
		// The first version still has its single page, so the appended page went only into the new
		// version.
		assertEquals(1, pages(gridFsFile("ORIGINAL_", first)));
	}

	@Test
	void appendDocumentToANewerUploadReadsItsZippedCopy() throws Exception {
		String qr = unique("c4-1002") + "01";
		// The document comes from the newer endpoint, which stores a ZIPPED_ copy, yet after the
		// append its ORIGINAL_ copy must hold both pages.
		String id = documentId(post("/explorer/appenduploadFile", form("files", file("cover.pdf", pdfWithQr(qr)),
				"applicationId", application(unique("zipped")), "qrCode", qr), Map.class).getBody());

		String answer = post("/explorer/appenddocument", form("files", file("more.pdf", pdfWithQr("more")),
				"documentId", id, "enableVersion", "false"), String.class).getBody();

		assertEquals("Appended successfully", answer);
		assertEquals(2, pages(gridFsFile("ORIGINAL_", mainFileData(id))));
	}

	@Test
	void videoPreviewIsTranscodedToMp4() throws Exception {
		File clip = File.createTempFile("clip", ".avi");
		// Makes a one-second 64x64 test-pattern AVI from ffmpeg's lavfi source; waitFor must
		// return 0, so an absent or failing ffmpeg stops the test here.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=duration=1:size=64x64:rate=10", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());

		byte[] mp4 = post("/explorer/appendUploadFilePreview", form("file", file("clip.avi", Files.readAllBytes(clip.toPath()))),
				byte[].class).getBody();

		// In an MP4 file the box type ftyp sits at bytes 4 to 7, right after the four-byte box
		// size, so this confirms the answer is MP4 without parsing it.
		assertEquals("ftyp", new String(mp4, 4, 4));
		clip.delete();
	}

	@Test
	void emailPreviewReadsEmlAndMsg() throws Exception {
		// One endpoint takes both mail formats, and each answer is a map whose subject and
		// htmlBody keys are checked below.
		Map<?, ?> eml = post("/explorer/appendUploadPreviewEmail",
				form("file", file("note.eml", eml("Quarterly report", "<p>See the report</p>"))), Map.class).getBody();
		Map<?, ?> msg = post("/explorer/appendUploadPreviewEmail",
				form("file", file("note.msg", msg("Meeting notes", "Notes of the meeting"))), Map.class).getBody();

		assertEquals("Quarterly report", eml.get("subject"));
		assertTrue(((String) eml.get("htmlBody")).contains("See the report"));
		assertEquals("Meeting notes", msg.get("subject"));
		// For the .msg file as well, the body text must appear inside htmlBody.
		assertTrue(((String) msg.get("htmlBody")).contains("Notes of the meeting"));
	}
}
