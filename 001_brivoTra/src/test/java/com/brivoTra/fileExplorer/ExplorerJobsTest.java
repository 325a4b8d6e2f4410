/*
 * Drives the file explorer endpoints end to end and checks both the HTTP answers and the Mongo
 * records they change. The first test seeds two OCR page records for one upload. It then reads the
 * application, group, sub group and file tree, the property views by file, group and sub group,
 * the mapped application list and the OCR text. The second test walks documents through locking,
 * view tracking, folder renaming, moving, product folders and soft deletion, reading the record
 * back from Mongo after each call. Application names are made unique so lookups by name pick this
 * test's application.
 */
package com.brivoTra.fileExplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.FileGroup;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.MainFileOcrPages;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;

class ExplorerJobsTest extends DocumentTestBase {

	@Test
	void explorerShowsTheTreePropertiesAndOcrText() {
		String appName = unique("Explorer");
		String app = application(appName);
		String fileName = unique("report") + ".pdf";
		String doc = upload(app, "c1-1001xxkyc", fileName, "%PDF-1.4 explorer", false);
		MainFIleData data = mongo.findById(doc, MainFIleData.class);
		// Two pages are stored so that both the totalPages property and the completed OCR page
		// count come to 2.
		page(doc, 1, "first page");
		page(doc, 2, "second page");

		// the application filter "All" (the name getMappedApplications gives) keeps every application
		Map<String, Object> body = Map.of("filterVos", List.of(filter("Application", "userAccountName", "All"),
				filter("File Name", "fileMetaData.fileName", fileName)));
		// The tree comes back under datas as nested maps with name, type and childs. The file name
		// filter narrows it to the one application that holds this unique file, hence exactly one
		// entry.
		List<Map<String, Object>> apps = list(call(HttpMethod.POST, "/explorer/loadFileDetails", body, Map.class).getBody().get("datas"));
		assertEquals(1, apps.size());
		assertEquals(appName, apps.get(0).get("name"));
		Map<String, Object> group = list(apps.get(0).get("childs")).get(0);
		// Harry-Porter and Chapter-1 are the group and sub group this upload is filed under; the
		// index property below joins the same two names.
		assertEquals("Harry-Porter", group.get("name"));
		Map<String, Object> subGroup = list(group.get("childs")).get(0);
		assertEquals("Chapter-1", subGroup.get("name"));
		Map<String, Object> file = list(subGroup.get("childs")).get(0);
		assertEquals("FILE", file.get("type"));
		assertEquals(fileName, file.get("name"));

		// fileProperties answers a list even for a single file id, so the first entry is taken.
		Map<String, Object> properties = list(call(HttpMethod.GET, "/explorer/fileProperties?fileId={f}", null, List.class, doc).getBody()).get(0);
		assertEquals(fileName, properties.get("documentName"));
		// index is the group name and the sub group name joined by " - ".
		assertEquals("Harry-Porter - Chapter-1", properties.get("index"));
		assertEquals(appName, properties.get("uploader"));
		assertEquals(2, properties.get("totalPages"));
		// This application's group holds only this document at this point, so the lookup by group
		// id answers one entry.
		assertEquals(1, call(HttpMethod.GET, "/explorer/fileProperties?groupId={g}", null, List.class, data.getGroupId()).getBody().size());
		// Two entries come back even though both ids lead to the single uploaded document. The
		// POST form below gives the same count with a group id in place of the sub group id and an
		// empty sub group list.
		assertEquals(2, call(HttpMethod.GET, "/explorer/filePropertiesList?fileIds={f}&subGroupIds={s}", null, List.class,
				doc, data.getSubGroupId()).getBody().size());
		assertEquals(2, call(HttpMethod.POST, "/explorer/filePropertiesList",
				Map.of("fileIds", List.of(doc), "groupIds", List.of(data.getGroupId()), "subGroupIds", List.of()), List.class).getBody().size());

		List<Map<String, Object>> mapped = list(call(HttpMethod.GET, "/explorer/getMappedApplications", null, List.class).getBody());
		assertEquals("All", mapped.get(0).get("applicationName"));
		assertTrue(mapped.stream().anyMatch(a -> app.equals(a.get("applicationId")) && appName.equals(a.get("applicationName"))));
		// Folders are looked up by group name across all applications, so the match is narrowed to
		// this application's id.
		List<Map<String, Object>> folders = list(call(HttpMethod.GET, "/explorer/getSubFolderListByAppName?appName=Harry-Porter", null, List.class).getBody());
		assertTrue(folders.stream().anyMatch(f -> app.equals(f.get("applicationId")) && "Chapter-1".equals(f.get("subGroupName"))));

		// The OCR text map is keyed by page number written as a string.
		assertEquals(Map.of("1", "first page", "2", "second page"),
				call(HttpMethod.GET, "/explorer/getOCRtextByDocId?docId={d}", null, Map.class, doc).getBody());
		assertEquals(2, call(HttpMethod.GET, "/explorer/OcrPageCompletedCount?documentId={d}", null, Integer.class, doc).getBody());
	}

	@Test
	void housekeepingLocksMarksRenamesMovesAndDeletes() {
		String appName = unique("Keeping");
		String app = application(appName);
		String doc = upload(app, "c1-1001xxkyc", "one.pdf", "%PDF-1.4 one", false);
		// The second upload lands in the same sub group as the first, which is what lets the sub
		// group lock reach it and the move below change its folder.
		String other = upload(app, "c1-1001yykyc", "two.pdf", "%PDF-1.4 two", false);
		MainFIleData data = mongo.findById(doc, MainFIleData.class);

		call(HttpMethod.GET, "/explorer/lockOrUnlockFile?fileId={f}&isLock=true", null, Void.class, doc);
		assertTrue(mongo.findById(doc, MainFIleData.class).getIsLocked());
		assertEquals(ADMIN, mongo.findById(doc, MainFIleData.class).getLockedBy());
		call(HttpMethod.GET, "/explorer/lockOrUnlockFile?fileId={f}&isLock=false", null, Void.class, doc);
		assertFalse(mongo.findById(doc, MainFIleData.class).getIsLocked());

		// Locking by sub group marks the FileGroup itself and every file in it, which is why other
		// shows as locked although it was never locked by id. Unlocking clears the files again.
		call(HttpMethod.GET, "/explorer/lockSubGroupFiles?id={s}&isLock=true&type=SUB_GROUP", null, Void.class, data.getSubGroupId());
		assertTrue(mongo.findById(data.getSubGroupId(), FileGroup.class).isLocked());
		assertTrue(mongo.findById(other, MainFIleData.class).getIsLocked());
		call(HttpMethod.GET, "/explorer/lockSubGroupFiles?id={s}&isLock=false&type=SUB_GROUP", null, Void.class, data.getSubGroupId());
		assertFalse(mongo.findById(other, MainFIleData.class).getIsLocked());

		// Viewing a file marks it as under edit. Closing goes through a document session, so a
		// view-only session is created first and its id is passed with position 0.
		call(HttpMethod.GET, "/explorer/updateFileViewed?id={f}", null, Void.class, doc);
		assertTrue(mongo.findById(doc, MainFIleData.class).getEditStatus().isUnderEdit());
		String session = (String) call(HttpMethod.GET, "/explorer/createSession?fileId={f}&isViewOnly=true", null, Map.class, doc)
				.getBody().get("documentSessionId");
		call(HttpMethod.GET, "/explorer/updateFileIsClosed?sessionId={s}&position=0", null, Void.class, session);
		assertFalse(mongo.findById(doc, MainFIleData.class).getEditStatus().isUnderEdit());

		// a new sub folder name files the document under a new folder group of the application
		call(HttpMethod.GET, "/document/upDateFolderName/Chapter-9?documentId={d}&appId={a}", null, Void.class, doc, app);
		MainFIleData renamed = mongo.findById(doc, MainFIleData.class);
		assertEquals("Chapter-9", renamed.getSubGroupName());
		assertEquals(app, mongo.findById(renamed.getSubGroupId(), FileGroup.class).getApplicationId());

		// The answer carries the application's name for the given application id.
		Map<?, ?> target = call(HttpMethod.GET, "/explorer/getDocumentOfMoveFile?appId={a}", null, Map.class, app).getBody();
		assertEquals(appName, target.get("applicationName"));
		// The target is given both as ids and as names. other moves into the renamed Chapter-9 sub
		// group, so afterwards its sub group id must equal the renamed document's.
		call(HttpMethod.POST, "/explorer/movefile?movefileId={f}&groupId={g}&groupName=Harry-Porter&subGroupId={s}&subGroupName=Chapter-9",
				null, Void.class, other, data.getGroupId(), renamed.getSubGroupId());
		assertEquals(renamed.getSubGroupId(), mongo.findById(other, MainFIleData.class).getSubGroupId());

		// a product made here names the folder of the documents whose QR code carries its id
		String product = String.valueOf(2000 + System.nanoTime() % 7000);
		call(HttpMethod.POST, "/explorer/createProduct?productId={p}&productName=Books", null, Void.class, product);
		MainFIleData book = mongo.findById(upload(app, "c2-" + product + "xxkyc", "book.pdf", "%PDF-1.4 book", false), MainFIleData.class);
		assertEquals(Arrays.asList("Books", "Chapter-2"), Arrays.asList(book.getGroupName(), book.getSubGroupName()));

		// Deletion is soft: the record stays with isDeleted set, and the group's property list
		// then holds a single entry.
		call(HttpMethod.GET, "/explorer/deleteFile?fileId={f}", null, Void.class, doc);
		assertTrue(mongo.findById(doc, MainFIleData.class).getIsDeleted());
		assertEquals(1, call(HttpMethod.GET, "/explorer/fileProperties?groupId={g}", null, List.class, data.getGroupId()).getBody().size());
	}

	/**
	 * Page numbers start at 1 here, and getOCRtextByDocId keys its answer by them.
	 */
	private void page(String documentId, int pageNo, String text) {
		// as the OCR service stores a page it has read
		MainFileOcrPages page = new MainFileOcrPages();
		page.setDocumentId(documentId);
		page.setPageNo(pageNo);
		page.setOcrText(text);
		mongo.save(page);
	}

	/**
	 * Every filter uses the LIKE type with its value in valueAsString. name is the label, and
	 * fieldName is the document path the value is matched against.
	 */
	private static Map<String, Object> filter(String name, String fieldName, String value) {
		return Map.of("name", name, "fieldName", fieldName, "filterType", "LIKE", "valueAsString", value);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return (List<Map<String, Object>>) value;
	}
}
