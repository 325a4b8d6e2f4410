/*
 * Checks the list view against documents in a new application. Two versions are uploaded under one
 * reference, and a third document gets OCR text saved straight into MongoDB. The test then checks
 * filtering and full-text search, where the list and the count must agree. It also checks the side
 * properties, the earlier versions, the document types and the fields. The lowcode program is
 * started once, before any test of the class runs.
 */
package com.brivoTra.documentlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.FieldType;
import com.brivoTra.models.MainFileOcrPages;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ListJobsTest extends DocumentTestBase {

	@BeforeAll
	static void lowcode() {
		startLowcode();
	}

	@Test
	void listCountSearchPropertiesVersionsTypesAndFields() {
		String app = application(unique("Listing"));
		String name = unique("listed");
		String reference = "c1-1001" + unique("v") + "kyc";
		String first = upload(app, reference, name + ".pdf", "%PDF-1.4 first", false);
		// The same reference and file name, with isRevision true, make this upload the latest
		// version over first.
		String second = upload(app, reference, name + ".pdf", "%PDF-1.4 second", true);
		String scanned = upload(app, "c2-1001xxkyc", unique("scan") + ".pdf", "%PDF-1.4 scan", false);
		MainFileOcrPages page = new MainFileOcrPages();
		page.setDocumentId(scanned);
		page.setPageNo(1);
		// The word zebrafish appears twice in this text, which the search must report as occurence
		// 2.
		page.setOcrText("a zebrafish and another zebrafish");
		mongo.save(page);

		// the File Name filter: list and count agree, the latest version only
		Map<String, Object> byName = Map.of("searchValue", "", "filterVos", List.of(Map.of("name", "File Name",
				"fieldName", "fileMetaData.fileName", "filterType", "LIKE", "valueAsString", name)));
		// Only second is listed; the earlier version under the same reference is left out of both
		// the list and the count.
		List<Map<String, Object>> listed = list(call(HttpMethod.POST, "/listview/getList?skip=0&limit=10", byName, List.class).getBody());
		assertEquals(1, listed.size());
		assertEquals(second, listed.get(0).get("documentId"));
		assertEquals(1L, call(HttpMethod.POST, "/listview/getFile-count", byName, Long.class).getBody());

		// full-text search finds the document by its OCR text
		Map<String, Object> search = Map.of("searchValue", "zebrafish", "filterVos", List.of());
		List<Map<String, Object>> found = list(call(HttpMethod.POST, "/listview/getList?skip=0&limit=10", search, List.class).getBody());
		assertEquals(1, found.size());
		assertEquals(scanned, found.get(0).get("documentId"));
		assertEquals(2, found.get(0).get("occurence"));
		assertEquals(1L, call(HttpMethod.POST, "/listview/getFile-count", search, Long.class).getBody());

		Map<?, ?> side = call(HttpMethod.GET, "/listview/getOtherProperties?documentId={d}&documentLinkId=none", null, Map.class, second).getBody();
		// The tag colour:blue that upload() sends comes back as one key-value pair.
		assertEquals(List.of(Map.of("key", "colour", "value", "blue")), side.get("keywords"));
		List<Map<String, Object>> versions = list(call(HttpMethod.GET,
				"/listview/getDocumentVersions?documentVersionId={r}&documentId={d}&groupId=g&subGroupId=s", null, List.class,
				reference, second).getBody());
		// With second passed as documentId, only first remains among the versions of the
		// reference.
		assertEquals(1, versions.size());
		assertEquals(first, versions.get(0).get("documentId"));

		// The exact list is expected, in this order.
		assertEquals(List.of("Invoice", "KYC", "Contract", "Policy Document"),
				call(HttpMethod.GET, "/listview/getDocumentTypes", null, List.class).getBody());

		FieldType field = new FieldType();
		field.setFieldName(unique("Signature"));
		field.setIsDeleted("false");
		// isDeleted is set to the string false, and getAllFields must then list this field.
		mongo.save(field);
		assertTrue(list(call(HttpMethod.GET, "/listview/getAllFields", null, List.class).getBody()).stream()
				.anyMatch(f -> field.getFieldName().equals(f.get("fieldName"))));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return (List<Map<String, Object>>) value;
	}
}
