/*
 * Checks the bulk upload endpoints and the folder migration endpoint over HTTP, reading results
 * back from MongoDB, the bulk upload folder on disk and the Kafka topic. The bulk tests compare
 * counts and lists from /bulkUpload before and after a change, or as a user who logs in and sends
 * a bearer token. The migration tests write files into a new folder under target/test-work and
 * post its path. Each stored record is then found by a documentUniqueReference made of H/, the QR
 * code and the sub-group name.
 */
package com.brivoTra.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.bulkupload.BulkUploadDetails;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.Users;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/** Bulk upload (the record, its file and its Kafka message) and the migration batch. */
class BulkAndMigrationTest extends UploadTestBase {

	/**
	 * Supplies bulkupload.file.path, the folder where the stored bulk file must land.
	 */
	@Autowired
	private Environment environment;

	@Test
	void bulkUploadKeepsTheFileRecordsItAndAnnouncesIt() throws Exception {
		setting("isKafkaEnabled", true);
		String application = application(unique("bulk"));
		// The count is taken before the upload so the test still holds with records left by other
		// tests: afterwards it must be exactly one higher.
		int before = call(HttpMethod.GET, "/bulkUpload/countOfBulkUploadDetails", null, Integer.class).getBody();

		post("/bulkUpload/startBulkUpload", form("files", file("big.pdf", pdfWithQr("bulk")),
				"applicationId", application, "bulkuploadWithoutSplit", "true"), String.class);

		// Sorted newest first by scannedDate, so findOne returns the record made by the upload
		// just posted.
		BulkUploadDetails details = mongo.findOne(new Query().with(org.springframework.data.domain.Sort.by(
				org.springframework.data.domain.Sort.Direction.DESC, "scannedDate")), BulkUploadDetails.class);
		assertEquals("New", details.getStatus());
		assertEquals(ADMIN, details.getScannedBy());
		// The stored file name is appended directly to the configured path, so that property must
		// end with a path separator for this file check to pass.
		assertTrue(new File(environment.getProperty("bulkupload.file.path") + details.getFileName().get(0)).isFile());
		// Kafka was switched on at the start of the test; the bulkupload topic must carry this
		// record's id.
		assertTrue(kafkaMessageWith("bulkupload", details.get_id().toString()));
		assertEquals(before + 1, call(HttpMethod.GET, "/bulkUpload/countOfBulkUploadDetails", null, Integer.class).getBody());
		List<?> list = call(HttpMethod.GET, "/bulkUpload/listOfBulkUploadDetails?skip=0&limit=5", null, List.class).getBody();
		// The first entry of a five-entry page at skip 0 must name the admin as scanner.
		assertEquals(ADMIN, ((Map<?, ?>) list.get(0)).get("scannedBy"));
	}

	@Test
	void aUserFindsTheirOwnBulkUploadsByStatus() {
		// Saves a user and two New records straight into MongoDB, one scanned by this user and one
		// by another name, then queries as this user.
		String name = unique("scanner");
		Users user = new Users();
		user.setUsername(name);
		user.setPassword(new BCryptPasswordEncoder().encode("scan-pass"));
		mongo.save(user);
		BulkUploadDetails details = new BulkUploadDetails();
		details.setScannedBy(name);
		details.setStatus("New");
		details.setScannedDate(LocalDateTime.now());
		mongo.save(details);
		BulkUploadDetails others = new BulkUploadDetails();
		others.setScannedBy(unique("other"));
		others.setStatus("New");
		others.setScannedDate(LocalDateTime.now());
		mongo.save(others);
		HttpHeaders headers = new HttpHeaders();
		// Logs in as the new user and sends that token by hand, rather than through call.
		headers.setBearerAuth(login(name, "scan-pass"));
		List<?> found = rest.exchange(url("/bulkUpload/listOfBulkUploadDetails?skip=0&limit=5&filter=status&searchWord=New"),
				HttpMethod.GET, new HttpEntity<>(headers), List.class).getBody();
		// Both records have status New but only one comes back, so the list is limited to the
		// caller's own uploads.
		assertEquals(1, found.size());
		// the counts agree with the lists, and the list needs no paging
		assertEquals(1, rest.exchange(url("/bulkUpload/countOfBulkUploadDetails?filter=status&searchWord=New"),
				HttpMethod.GET, new HttpEntity<>(headers), Integer.class).getBody());
		// Even with no filter the count stays 1, so the other user's record is excluded regardless
		// of filter.
		assertEquals(1, rest.exchange(url("/bulkUpload/countOfBulkUploadDetails"), HttpMethod.GET, new HttpEntity<>(headers),
				Integer.class).getBody());
		// With no skip or limit given, the endpoint still returns the list.
		assertEquals(1, rest.exchange(url("/bulkUpload/listOfBulkUploadDetails"), HttpMethod.GET, new HttpEntity<>(headers),
				List.class).getBody().size());
	}

	@Test
	void bulkUploadVersionListsTheOlderVersionsOfADocument() {
		String application = application(unique("versions"));
		String qr = unique("c7-1001") + "kyc";
		// The second upload passes true, and the assertions below expect it to become the newer
		// version of the first.
		String first = upload(application, qr, "v.txt", "one", false);
		String second = upload(application, qr, "v.txt", "two", true);

		// The batch is started by a POST with no body; its answer is ignored and only its effect
		// on the newer record is checked.
		call(HttpMethod.POST, "/bulkUpload/bulkUploadVersion", null, String.class);

		List<MainFIleData> older = mainFileData(second).getMainfiledata();
		assertNotNull(older);
		assertEquals(1, older.size());
		// The newer record's list of older versions holds exactly the first upload.
		assertEquals(first, older.get(0).get_id().toString());
	}

	@Test
	void migrationUploadsEveryFileOfAFolder() throws Exception {
		// A new folder for each run, so files left over from earlier runs cannot change the
		// counts.
		File folder = Files.createDirectories(new File("target/test-work/" + unique("migrate")).toPath()).toFile();
		Files.write(new File(folder, "minutes.txt").toPath(), "minutes".getBytes());
		Files.write(new File(folder, "plan.png").toPath(), image("png"));
		String qr = unique("M");

		Map<?, ?> migrated = post("/explorer/migrateFiles", form("applicationId", application(unique("mig")),
				"subGroupName", "Batch", "qrCode", qr, "path", folder.getPath()), Map.class).getBody();

		// The answer maps each stored id to a name, one entry per file in the folder: 2 for
		// minutes.txt and plan.png.
		assertEquals(2, migrated.size());
		// Without a sheet, the reference is H/, the QR code, the sub-group name and the file name
		// without its extension.
		MainFIleData minutes = mongo.findOne(Query.query(Criteria.where("documentUniqueReference").is("H/" + qr + "/Batch/minutes")),
				MainFIleData.class);
		assertEquals("minutes", migrated.get(minutes.get_id().toString()));
		assertEquals(1, pages(gridFsFile("ORIGINAL_", minutes)));
		// After the run, exactly one name in the folder starts with migrated_.
		assertTrue(folder.list((dir, name) -> name.startsWith("migrated_")).length == 1);
	}

	@Test
	void migrationUploadsTheFilesAnExcelSheetLists() throws Exception {
		File folder = Files.createDirectories(new File("target/test-work/" + unique("sheet")).toPath()).toFile();
		Files.write(new File(folder, "deed.pdf").toPath(), pdfWithQr("deed"));
		String qr = unique("X");
		XSSFWorkbook workbook = new XSSFWorkbook();
		byte[] sheet = workbook(workbook, "Deeds", "deed.pdf");

		Map<?, ?> migrated = post("/explorer/migrateFiles", form("files", file("list.xlsx", sheet),
				"applicationId", application(unique("xl")), "qrCode", qr, "path", folder.getPath() + "/"), Map.class).getBody();

		// With a workbook posted, the reference ends at the sub-group Deeds with no file-name
		// part, and the answer maps the id to deed.pdf.
		MainFIleData deed = mongo.findOne(Query.query(Criteria.where("documentUniqueReference").is("H/" + qr + "/Deeds")),
				MainFIleData.class);
		assertEquals("deed.pdf", migrated.get(deed.get_id().toString()));
		assertEquals(1, pages(gridFsFile("ORIGINAL_", deed)));
	}
}
