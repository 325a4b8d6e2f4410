package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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

	@Autowired
	private S3BucketDao s3;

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
		Session session = new JSch().getSession("brivotra", "127.0.0.1", 2222);
		session.setPassword("brivotra");
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
		ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect();
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		sftp.get("fileserver/Myth-space/Chapter-1/" + data.getFileMetaData().getFileName(), stored);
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
		MainFIleData two = upload(qr, second, true);

		assertArrayEquals(first, viewerService.getDecryptedAndUncompressedFile(s3.getFileByFileName(one.get_id().toString())));
		assertArrayEquals(second, viewerService.getDecryptedAndUncompressedFile(s3.getFileByFileName(two.get_id().toString())));
	}

	@Test
	void typeTwoDocumentIsReadBackFromTheSftpServer() throws Exception {
		setting("database.type", 2);
		byte[] pdf = pdfWithQr("type two");
		MainFIleData data = upload(unique("c3-1001") + "01", pdf, false);
		Map<String, Object> request = new java.util.HashMap<>();
		request.put("documentIds", java.util.Collections.singletonList(data.get_id().toString()));
		String session = (String) call(org.springframework.http.HttpMethod.POST, "/document/createDocumentSession", request,
				Map.class).getBody().get("documentSessionId");

		byte[] original = call(org.springframework.http.HttpMethod.GET,
				"/document/downloadOrgDocument?documentSessionId={s}&position=0", null, byte[].class, session).getBody();

		assertArrayEquals(pdf, original);
	}
}
