/*
 * Sets database.type through setting before each upload, then checks where the bytes landed by
 * reading them back. Depending on the test, they are read from GridFS, from a local SFTP server,
 * from the S3 bucket through S3BucketDao, or through the download endpoint of a document session.
 * upload posts a PDF to /explorer/uploadFile and returns its stored record, and session opens a
 * session over one record id; the download tests read position 0 of that session. The last test
 * signs a stored record through DigitalSignService and looks for the signed text in the downloaded
 * copy.
 */
package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.digitalSign.DigitalSignFields;
import com.brivoTra.digitalSign.DigitalSignService;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.s3Bucket.S3BucketDao;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Where an upload is kept by database.type: 1 = GridFS and the SFTP server, 2 = the SFTP server, 4 = S3. */
class StorageTest extends UploadTestBase {

	/**
	 * Reads stored versions straight from the bucket by record id.
	 */
	@Autowired
	private S3BucketDao s3;

	/**
	 * Called directly rather than over HTTP, to sign a stored record.
	 */
	@Autowired
	private DigitalSignService signing;

	/**
	 * Opens a document session over this single id and returns its documentSessionId, so position
	 * 0 of the session is this record.
	 */
	private String session(MainFIleData data) {
		Map<String, Object> request = new java.util.HashMap<>();
		request.put("documentIds", java.util.Collections.singletonList(data.get_id().toString()));
		return (String) call(org.springframework.http.HttpMethod.POST, "/document/createDocumentSession", request,
				Map.class).getBody().get("documentSessionId");
	}

	/**
	 * isRevision is sent as the text true or false; the type-four test passes true to store a
	 * second version under the same QR.
	 */
	private MainFIleData upload(String qr, byte[] pdf, boolean isRevision) {
		Map<?, ?> response = post("/explorer/uploadFile", form("files", file("scan.pdf", pdf), "qrCode", qr,
				"isRevision", String.valueOf(isRevision), "signDoc", "false", "isBulkUpload", "false"), Map.class).getBody();
		return mainFileData(documentId(response));
	}

	@Test
	void typeOneKeepsTheDocumentInGridFsAndOnTheSftpServer() throws Exception {
		setting("database.type", 1);
		byte[] pdf = pdfWithQr("type one");
		MainFIleData data = upload(unique("c1-1003") + "01", pdf, false);

		assertArrayEquals(pdf, gridFsFile("ORIGINAL_", data));
		// Connects with fixed test credentials and no host key check, only to read the stored copy
		// back.
		Session session = new JSch().getSession("brivotra", "127.0.0.1", 2222);
		session.setPassword("brivotra");
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
		ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect();
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// The SFTP copy sits under fileserver, then group Myth-space and sub-group Chapter-1,
		// under the stored file name rather than scan.pdf.
		sftp.get("fileserver/Myth-space/Chapter-1/" + data.getFileMetaData().getFileName(), stored);
		// The session is closed only after get has filled the buffer.
		session.disconnect();
		assertArrayEquals(pdf, stored.toByteArray());
	}

	@Test
	void typeFourKeepsEachVersionInTheS3Bucket() throws Exception {
		setting("database.type", 4);
		String qr = unique("c2-1001") + "01";
		byte[] first = pdfWithQr("first version");
		byte[] second = pdfWithQr("second version");
		MainFIleData one = upload(qr, first, false);
		// The second upload uses the same QR with isRevision true, so it is stored as the newer
		// version.
		MainFIleData two = upload(qr, second, true);

		// Each object is fetched by its record id and must pass through
		// getDecryptedAndUncompressedFile before it matches the posted bytes.
		assertArrayEquals(first, viewerService.getDecryptedAndUncompressedFile(s3.getFileByFileName(one.get_id().toString())));
		assertArrayEquals(second, viewerService.getDecryptedAndUncompressedFile(s3.getFileByFileName(two.get_id().toString())));
		// Downloading through the newer record's session returns the second version.
		assertArrayEquals(second, call(org.springframework.http.HttpMethod.GET,
				"/document/downloadOrgDocument?documentSessionId={s}&position=0", null, byte[].class, session(two)).getBody());
	}

	@Test
	void typeTwoDocumentIsReadBackFromTheSftpServer() throws Exception {
		setting("database.type", 2);
		byte[] pdf = pdfWithQr("type two");
		MainFIleData data = upload(unique("c3-1001") + "01", pdf, false);
		String session = session(data);

		byte[] original = call(org.springframework.http.HttpMethod.GET,
				"/document/downloadOrgDocument?documentSessionId={s}&position=0", null, byte[].class, session).getBody();

		assertArrayEquals(pdf, original);

		// the newer upload into a folder without a sub-folder (an unknown QR code files it under Others)
		MainFIleData loose = mainFileData(documentId(post("/explorer/appenduploadFile", form("files", file("loose.pdf", pdf),
				"qrCode", unique("LOOSE")), Map.class).getBody()));
		// The loose document is read back through its own session at position 0.
		assertArrayEquals(pdf, call(org.springframework.http.HttpMethod.GET,
				"/document/downloadOrgDocument?documentSessionId={s}&position=0", null, byte[].class, session(loose)).getBody());
	}

	// the SFTP file is kept under the stored name (not scan.pdf): signing reads it and writes the signed copy there
	@Test
	void typeTwoDocumentIsSignedOnTheSftpServer() throws Exception {
		setting("database.type", 2);
		MainFIleData data = upload(unique("c3-1001") + "02", pdfWithQr("type two signed"), false);
		DigitalSignFields field = new DigitalSignFields();
		field.setFieldType("text");
		field.setValue("Signed by Alice");
		// Signs with a single text field; the three trailing arguments are null in this test.
		signing.saveSignedFile(java.util.List.of(field), data.get_id().toString(), null, null, null);

		byte[] stored = call(org.springframework.http.HttpMethod.GET,
				"/document/downloadOrgDocument?documentSessionId={s}&position=0", null, byte[].class, session(data)).getBody();

		// The downloaded original now contains the field text, so the signed copy took the place
		// of the stored file.
		assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load(stored))
				.contains("Signed by Alice"));
	}
}
