/*
 * Checks the dashboard figures after two applications upload three PDFs between them: the totals,
 * the server checks, the weekly and overall counts per application, the counts by file type and
 * the upload history. Other test classes share the database, so totals are compared as at-least
 * values. Per-application checks find their own rows by the unique name.
 */
package com.brivoTra.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.ServerDetails;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class DashboardJobsTest extends DocumentTestBase {

	@Test
	void dashboardCountsTheUploadsOfEachApplication() {
		String firstName = unique("DashA");
		// The first application exists only so that the totals hold at least two applications and
		// three documents.
		upload(application(firstName), "c1-1001xxkyc", "a.pdf", "%PDF-1.4 a", false);
		String name = unique("DashB");
		String app = application(name);
		upload(app, "c1-1001xxkyc", "b1.pdf", "%PDF-1.4 b1", false);
		upload(app, "c1-1001yykyc", "b2.pdf", "%PDF-1.4 b2", false);

		Map<?, ?> top = get("/dashboard/topLevelStatus", Map.class);
		assertTrue((Integer) top.get("applications") >= 2);
		assertTrue((Integer) top.get("documents") >= 3);
		// The server check points at the running program's own port, so it must report active.
		assertEquals(Boolean.TRUE, get("/dashboard/ServerStatus?host=127.0.0.1&port=" + PORT + "&serverName=brivoTra", Map.class).get("active"));
		ServerDetails server = new ServerDetails();
		server.setServerName(unique("server"));
		// The record is saved straight into MongoDB, so /dashboard/ServerDetails must list a
		// record the program did not create.
		mongo.save(server);
		assertTrue(list(get("/dashboard/ServerDetails", List.class)).stream().anyMatch(s -> server.getServerName().equals(s.get("serverName"))));

		// each application's label counts its own uploads
		Map<?, ?> week = get("/dashboard/lastWeekUploads", Map.class);
		// Labels read name(count). Matching on the name plus '(' keeps apart a name that is a
		// prefix of a longer one.
		Map<String, Object> ours = list(week.get("dataSets")).stream().filter(d -> ((String) d.get("label")).startsWith(name + "("))
				.findFirst().get();
		assertEquals(name + "(2)", ours.get("label"));
		// The seven daily values must sum to 2, so both uploads of the second application fall
		// within the week.
		assertEquals(2, ((List<?>) ours.get("data")).stream().mapToInt(v -> (Integer) v).sum());
		assertEquals(7, ((List<?>) week.get("lables")).size());
		assertTrue(((List<?>) get("/dashboard/overAllDocuments", Map.class).get("lables")).contains(name + "(2)"));
		assertTrue(((List<?>) get("/dashboard/documentsByDocumentType", Map.class).get("lables")).stream()
				.anyMatch(l -> ((String) l).startsWith("pdf(")));
		Map<?, ?> byType = get("/dashboard/documentsByDocumentTypeForParticularApplication?applicationId=" + app, Map.class);
		// Both files of this application are PDFs, so the one label is pdf(2).
		assertEquals(List.of("pdf(2)"), byType.get("lables"));
		assertEquals(2, byType.get("totalFiles"));

		List<Map<String, Object>> history = list(get("/dashboard/uploadedFilesHistory", List.class));
		// The history is expected newest first, and the last upload above belongs to the second
		// application.
		assertEquals(name, history.get(0).get("application"));
		assertEquals(ADMIN, history.get(0).get("owner"));
	}

	private <T> T get(String path, Class<T> type) {
		return call(HttpMethod.GET, path, null, type).getBody();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return (List<Map<String, Object>>) value;
	}
}
