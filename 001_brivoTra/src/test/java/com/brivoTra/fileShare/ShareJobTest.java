/*
 * Shares a stored PDF through the fileShare endpoints. mailProcess answers a link made of the
 * configured share URL followed by a session id. The mail sent to the reader is read back and must
 * contain that link and the file name. The session, its user list and the application details are
 * then fetched by the session id, and a second share with a new password must keep the same link.
 */
package com.brivoTra.fileShare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.SignTestBase;
import com.brivoTra.models.MainFIleData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * A stored file is shared with a user by a link that is mailed to them;
 * sharing it with them again keeps the link and takes the new password.
 */
class ShareJobTest extends SignTestBase {

	/**
	 * Prefix of every share link; removing it leaves the session id.
	 */
	@Value("${shareUrl}")
	private String shareUrl;

	@Test
	void aFileIsSharedByLinkAndMail() throws Exception {
		graphMailFolder();
		String doc = uploadPdf(unique("c4-1001") + "kyc", unique("shared") + ".pdf", pdf("Shared page"));
		MainFIleData data = mongo.findById(doc, MainFIleData.class);
		String reader = unique("reader") + "@example.org";
		String link = share(doc, reader, "first");
		assertTrue(link.startsWith(shareUrl));
		String sessionId = link.substring(shareUrl.length());
		JsonNode mail = mailsTo(reader).get(0);
		assertTrue(mail.at("/body/content").asText().contains(link));
		assertTrue(mail.at("/body/content").asText().contains(data.getFileMetaData().getFileName()));

		// Each shared user is listed with the permission as a string, here "1" as share() sends
		// it.
		assertEquals(List.of(Map.of("user", reader, "permission", "1")),
				call(HttpMethod.GET, "/fileShare/getUsers?fileId={f}", null, List.class, doc).getBody());
		JsonNode session = call(HttpMethod.GET, "/fileShare/getSessionDetails?sessionId={s}", null, JsonNode.class, sessionId).getBody();
		assertEquals(doc, session.get("fileId").asText());
		assertEquals(reader, session.at("/userList/0/user").asText());
		// getSessionDetails also resolves when it is given the file id instead of a session id.
		assertEquals(doc, call(HttpMethod.GET, "/fileShare/getSessionDetails?sessionId={s}", null, JsonNode.class, doc).getBody()
				.get("fileId").asText());
		JsonNode application = call(HttpMethod.POST, "/fileShare/getApplicationDetails", Map.of("fileId", doc), JsonNode.class).getBody();
		assertEquals(data.getFileMetaData().getFileName(), application.get("fileName").asText());
		assertEquals("Harry-Porter", application.get("groupName").asText());
		// applicationId is the document's user account id.
		assertEquals(data.getUserAccountId(), application.get("applicationId").asText());

		// shared with the same user again: the same session and link, with the new password
		assertEquals(link, share(doc, reader, "second"));
		assertEquals("second", call(HttpMethod.GET, "/fileShare/getSessionDetails?sessionId={s}", null, JsonNode.class, sessionId)
				.getBody().get("password").asText());

		// Users are passed as indexed request parameters, users[0][user] and users[0][permission],
		// and the new session id comes back as plain text. The session it names lists permission
		// 2.
		String created = call(HttpMethod.POST, "/fileShare/createShareSession?fileId={f}&users[0][user]={u}&users[0][permission]=2",
				null, String.class, doc, reader).getBody();
		assertEquals("2", call(HttpMethod.GET, "/fileShare/getSessionDetails?sessionId={s}", null, JsonNode.class, created).getBody()
				.at("/userList/0/permission").asText());

		// a request the service cannot read is an error, not a link
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.POST, "/fileShare/mailProcess", Map.of("usersPermissions",
				List.of(Map.of("user", reader, "permission", "1")), "fileId", doc, "isCopyLink", true, "sessionDate", "next week"),
				String.class).getStatusCode());
	}

	/**
	 * Shares with one user at permission 1, not as a copy link, and returns the response body,
	 * which is the share link.
	 */
	private String share(String doc, String user, String password) {
		return call(HttpMethod.POST, "/fileShare/mailProcess", Map.of("usersPermissions", List.of(Map.of("user", user, "permission", "1")),
				"password", password, "fileId", doc, "isCopyLink", false, "description", "Please read"), String.class).getBody();
	}
}
