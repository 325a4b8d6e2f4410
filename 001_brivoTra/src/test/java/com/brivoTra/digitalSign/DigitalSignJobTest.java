/*
 * Runs an e-signature job end to end. A PDF is uploaded and two signers are added; saveDetails and
 * savePositions then tie the signers to the document and place their fields. saveSession opens one
 * session per signer and mails each signer a link. Each signer then finishes through complete(),
 * which reads the session, types a name into its first signature field and posts the whole session
 * back. The main session is finished only after both signers have completed; the signed PDF is
 * then mailed with the cc address and must hold two images. Mails are read from the folder that
 * graphMailFolder() answers.
 */
package com.brivoTra.digitalSign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.SignTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Two signers sign one stored PDF through /digitalSign/*; each signer's
 * session is shown by /document/previewDigiSignDocument until it is finished, and the signed PDF mailed
 * to both at the end carries both signatures.
 */
class DigitalSignJobTest extends SignTestBase {

	@Test
	void twoSignersSignOneDocument() throws Exception {
		// Called before anything is mailed; the answer is dropped here, and mailsTo reads the
		// folder again later.
		graphMailFolder();
		// unique() gives each run a new reference within the c3-1001...kyc pattern.
		String doc = uploadPdf(unique("c3-1001") + "kyc", "agreement.pdf", pdf("Agreement to be signed"));
		JsonNode alice = post("/digitalSign/addDigiSignUser", Map.of("name", "Alice Signer", "email", "alice@example.org"));
		JsonNode bob = post("/digitalSign/addDigiSignUser", Map.of("name", "Bob Signer", "email", "bob@example.org",
				"ccAddress", "office@example.org"));
		assertTrue(get("/digitalSign/getUserById").findValuesAsText("userid").containsAll(
				List.of(alice.get("userid").asText(), bob.get("userid").asText())));

		// The signers go back exactly as addDigiSignUser returned them, ids included.
		JsonNode sign = post("/digitalSign/saveDetails", Map.of("docId", doc, "enableOrder", false, "usersList", List.of(alice, bob)));
		String signId = id(sign);
		// Alice's field sits at top 600 and Bob's at top 700, one field for each signer.
		post("/digitalSign/savePositions", List.of(field(signId, alice, 600), field(signId, bob, 700)));
		assertEquals(2, get("/digitalSign/getPositionBySessionId?sessionId=" + signId).size());

		// The test reads the sessions in the order of usersList: index 0 is Alice's session and
		// index 1 is Bob's.
		JsonNode main = post("/digitalSign/saveSession?id=" + signId, null);
		String aliceSession = main.at("/sessionId/0").asText();
		String bobSession = main.at("/sessionId/1").asText();
		assertEquals(id(main), get("/digitalSign/getByDocId?docId=" + doc).get("sessionId").asText());
		assertTrue(mailsTo("alice@example.org").get(0).at("/body/content").asText().contains("/digiSign/" + aliceSession));
		assertEquals(1, get("/digitalSign/getPostionByUsrId?sessionId=" + aliceSession + "&userId=" + alice.get("userid").asText()).size());
		// The signing state is keyed by email address, and Bob stays Pending until his session is
		// completed.
		assertEquals("Pending", get("/digitalSign/getSignedDetails?sessionId=" + id(main)).get("bob@example.org").asText());
		assertTrue(post("/digitalSign/sendSessionMail", Map.of("_id", bobSession)).asBoolean());
		// Bob has two mails: the one saveSession sent and the one sendSessionMail has just sent
		// again.
		assertEquals(2, mailsTo("bob@example.org").size());

		// the signer's view of the document, its drawings and history, and signature images to choose from
		assertTrue(text(bytes("/document/previewDigiSignDocument?documentSessionId=" + aliceSession + "&position=0"))
				.contains("Agreement to be signed"));
		assertTrue(call(HttpMethod.GET, "/document/loadDrawings?documentSessionId=" + aliceSession + "&position=0&digiSign=true",
				null, String.class).getStatusCode().is2xxSuccessful());
		assertTrue(get("/document/gethistory?documentId=" + aliceSession + "&position=0&digiSign=true").isArray());
		// A name alone yields two signature choices; naming a font yields one image.
		assertEquals(2, get("/digitalSign/generateSignatureList?name=Alice").size());
		assertEquals(1, get("/digitalSign/generateSignatureImg?name=Alice&fontName=DejaVuSerif-Italic").size());

		complete(aliceSession, "Alice Signer");
		// Once a session is completed, its preview must no longer answer with a 2xx status.
		assertFalse(call(HttpMethod.GET, "/document/previewDigiSignDocument?documentSessionId=" + aliceSession + "&position=0",
				null, byte[].class).getStatusCode().is2xxSuccessful(), "a finished session is refused");
		assertEquals("Pending", get("/digitalSign/getSignedDetails?sessionId=" + id(main)).get("bob@example.org").asText());
		// With one of the two signers done, the main session is still open.
		assertFalse(get("/digitalSign/getDigiSignSession?sessionId=" + id(main)).get("isFinished").asBoolean());

		complete(bobSession, "Bob Signer");
		assertTrue(get("/digitalSign/getDigiSignSession?sessionId=" + id(main)).get("isFinished").asBoolean());
		// Index 1 is the second mail to Alice, sent after her link mail, and it carries the
		// finished document.
		JsonNode signedMail = mailsTo("alice@example.org").get(1);
		assertEquals("office@example.org", signedMail.at("/ccRecipients/0/emailAddress/address").asText());
		byte[] signed = Base64.getDecoder().decode(signedMail.at("/attachments/0/contentBytes").asText());
		assertTrue(text(signed).contains("Agreement to be signed"));
		assertEquals(2, images(signed), "both signatures are drawn");
	}

	// The signer's session as getDigiSignSession gives it, the typed name in the signature field, sent back as mainObj
	private void complete(String session, String name) throws Exception {
		// Only the first signature field gets the name and the font. The whole object goes back as
		// the form part mainObj, and the answer must be the same session, marked finished.
		ObjectNode mainObj = (ObjectNode) get("/digitalSign/getDigiSignSession?sessionId=" + session);
		((ObjectNode) mainObj.at("/digitalSignFields/0")).put("value", name).put("selectStyle", "DejaVuSerif-Italic");
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("mainObj", json.writeValueAsString(mainObj));
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		JsonNode done = rest.exchange(url("/digitalSign/completeDigiSignSession"), HttpMethod.POST, new HttpEntity<>(form, headers),
				JsonNode.class).getBody();
		assertEquals(session, id(done));
		assertTrue(done.get("isFinished").asBoolean());
	}

	/**
	 * pageHeight 842 is the A4 height in points of the pages that pdf() makes; left 60, width 150
	 * and height 50 place a 150 by 50 box under the given top.
	 */
	private static Map<String, Object> field(String signId, JsonNode signer, int top) {
		return Map.of("fieldName", "sign", "fieldType", "signature", "digiSignId", signId, "digiSignUsrId", signer,
				"top", top, "left", 60, "width", 150, "height", 50, "pageHeight", 842);
	}

	/**
	 * Jackson turns _id into an ObjectId, which is written as hex, the form used in the paths and
	 * in the session ids.
	 */
	private String id(JsonNode node) {
		return json.convertValue(node.get("_id"), ObjectId.class).toHexString();
	}

	private JsonNode get(String path) {
		return call(HttpMethod.GET, path, null, JsonNode.class).getBody();
	}

	private JsonNode post(String path, Object body) {
		return call(HttpMethod.POST, path, body, JsonNode.class).getBody();
	}

	private byte[] bytes(String path) {
		return call(HttpMethod.GET, path, null, byte[].class).getBody();
	}

	/**
	 * Counts only the image XObjects in the resources of page 0; form XObjects and images on other
	 * pages are not counted.
	 */
	private static int images(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			int images = 0;
			for (COSName name : document.getPage(0).getResources().getXObjectNames()) {
				if (document.getPage(0).getResources().getXObject(name) instanceof PDImageXObject) {
					images++;
				}
			}
			return images;
		}
	}
}
