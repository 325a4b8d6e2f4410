/*
 * Covers template administration and documents built from templates. The first test saves a
 * barcode template with a frame and a DigiSign template with a field. It then checks the sequence
 * number, the duplicate name check, lookups by id, type and listing, and the stored template PDF,
 * and finally deletes the DigiSign template and sees the count drop. The second test builds
 * DigiSign templates with and without a signature field. createDocument stores the filled PDF and
 * sets up a signer in the first case, and mails the filled PDF to the signer in the second.
 */
package com.brivoTra.templates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.SignTestBase;
import com.brivoTra.digitalSign.DigitalSign;
import com.brivoTra.models.MainFIleData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Template administration, and documents made from templates
 * (fields filled in, the PDF uploaded, then the signer set up or the policy mail sent), over HTTP by
 * the signed-in admin.
 */
class TemplateJobsTest extends SignTestBase {

	@Test
	void templatesAreSavedListedCountedFiledAndDeleted() throws Exception {
		// The next sequence number is read first so it can be saved with the DigiSign template and
		// then seen to advance.
		int sequence = call(HttpMethod.GET, "/template/getSequence", null, Integer.class).getBody();
		String barcodeName = unique("Invoice");
		String barcodeId = (String) call(HttpMethod.POST, "/template/save", Map.of("templateName", barcodeName, "templateType", "Barcode",
				"frames", List.of(Map.of("name", "code", "x", 1.5, "y", 2.5, "width", 30, "height", 10))), Map.class).getBody().get("templateId");
		String name = unique("Contract");
		Map<String, Object> field = Map.of("fieldName", "Holder", "fieldType", "text", "top", 100, "left", 50, "width", 200, "height", 20);
		String id = (String) call(HttpMethod.POST, "/template/save", Map.of("templateName", name, "templateType", "DigiSign",
				"sequenceNumber", sequence, "fields", List.of(field)), Map.class).getBody().get("templateId");

		// Saving with the current sequence moves it on by one; for example, 7 becomes 8.
		assertEquals(sequence + 1, call(HttpMethod.GET, "/template/getSequence", null, Integer.class).getBody());
		// true means the name is already taken.
		assertTrue(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name).getBody());
		assertFalse(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name + "-new").getBody());

		Map<?, ?> template = call(HttpMethod.GET, "/template/getTemplate-by-Id?templateId={t}", null, Map.class, id).getBody();
		assertEquals(name, template.get("templateName"));
		assertEquals("Holder", ((Map<?, ?>) ((List<?>) template.get("fields")).get(0)).get("fieldName"));
		Map<?, ?> barcodeTemplate = call(HttpMethod.GET, "/template/getTemplate-by-Id?templateId={t}", null, Map.class, barcodeId).getBody();
		// Frames get numeric ids on save, and the only frame gets 1.
		assertEquals(1, ((Map<?, ?>) ((List<?>) barcodeTemplate.get("frames")).get(0)).get("id"));

		// The DigiSign template is found under type 3, the same type whose count is taken below.
		assertTrue(ids(call(HttpMethod.GET, "/template/getTemplatesByType?skip=0&limit=1000&type=3", null, List.class).getBody()).contains(id));
		assertTrue(ids(call(HttpMethod.GET, "/template/get-all-Templates?skip=0&limit=1000", null, List.class).getBody()).containsAll(List.of(id, barcodeId)));
		// Asking by type name returns only Barcode templates, so the DigiSign one is absent.
		List<String> barcodeTemplates = ids(call(HttpMethod.GET, "/template/getTemplates?type=Barcode", null, List.class).getBody());
		assertTrue(barcodeTemplates.contains(barcodeId));
		assertFalse(barcodeTemplates.contains(id));
		// The count is kept so that the drop after deletion can be checked relative to whatever
		// templates of this type already exist.
		int count = call(HttpMethod.GET, "/template/get-template-count?type=3", null, Integer.class).getBody();

		byte[] file = pdf("Contract of {Holder}");
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file("contract.pdf", file));
		form.add("templateType", "DigiSign");
		form.add("templateName", name);
		form.add("templateId", id);
		// The file upload goes through rest.exchange with the auth headers and a multipart content
		// type, unlike the other calls, which use call.
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		assertTrue(rest.exchange(url("/template/save-Template-file"), HttpMethod.POST, new HttpEntity<>(form, headers), Void.class)
				.getStatusCode().is2xxSuccessful());
		// The stored template file is served back byte for byte.
		assertArrayEquals(file, call(HttpMethod.GET, "/template/template-edit-file?templateId={t}", null, byte[].class, id).getBody());

		call(HttpMethod.GET, "/template/deleteTemplate-by-Id?templateId={t}", null, Void.class, id);
		// Deleting frees the name, so the duplicate check turns false.
		assertFalse(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name).getBody());
		assertEquals(count - 1, call(HttpMethod.GET, "/template/get-template-count?type=3", null, Integer.class).getBody());
		assertFalse(ids(call(HttpMethod.GET, "/template/get-all-Templates?skip=0&limit=1000", null, List.class).getBody()).contains(id));
	}

	@Test
	void documentsAreMadeFromTemplates() throws Exception {
		graphMailFolder();
		// 842 is the height of an A4 page in PDF points.
		Map<String, Object> holderField = Map.of("fieldName", "Holder", "fieldType", "text", "top", 120, "left", 50,
				"width", 300, "height", 20, "pageHeight", 842, "fontFamily", "DejaVuSerif");
		String signed = template(holderField, Map.of("fieldName", "Sign", "fieldType", "Signature", "top", 600, "left", 50,
				"width", 150, "height", 50, "pageHeight", 842));
		String holder = unique("Holder");
		// The values carry the template id, the output file name, the signer's name and mail, a
		// copy address, and one entry per template field keyed by its field name, here Holder.
		Map<String, Object> values = Map.of("templateId", signed, "File Name", holder, "signusername", "Jane Roe",
				"signusermail", "jane@example.org", "copyTo", "agent@example.org", "Holder", "Jane Roe");

		assertTrue(text(call(HttpMethod.POST, "/template/previewTemplate", values, byte[].class).getBody()).contains("Jane Roe"));

		// with a signature field: the filled PDF is stored and the signer is set up on it
		String doc = call(HttpMethod.POST, "/template/createDocument", values, String.class).getBody();
		// The File Name value plus .pdf becomes the original file name.
		assertEquals(holder + ".pdf", mongo.findById(doc, MainFIleData.class).getFileMetaData().getOrgFileName());
		// Previewing a stored document needs a document session, made here for this one id;
		// position 0 selects it.
		String session = (String) call(HttpMethod.POST, "/document/createDocumentSession", Map.of("documentIds", List.of(doc)),
				Map.class).getBody().get("documentSessionId");
		assertTrue(text(call(HttpMethod.GET, "/document/previewDocument?documentSessionId={s}&position=0", null, byte[].class, session)
				.getBody()).contains("Jane Roe"));
		Map<?, ?> sign = call(HttpMethod.GET, "/digitalSign/getByDocId?docId={d}", null, Map.class, doc).getBody();
		Map<?, ?> signer = (Map<?, ?>) ((List<?>) sign.get("usersList")).get(0);
		assertEquals("jane@example.org", signer.get("email"));
		assertEquals("agent@example.org", signer.get("ccAddress"));
		DigitalSign stored = mongo.findOne(new Query(Criteria.where("docId").is(doc)), DigitalSign.class);
		// Signature positions are fetched with the DigitalSign record's own id in hex passed as
		// the session id.
		List<?> positions = call(HttpMethod.GET, "/digitalSign/getPositionBySessionId?sessionId={s}", null, List.class,
				stored.get_id().toHexString()).getBody();
		// Only the Signature field is listed as a position; the text field is not.
		assertEquals(1, positions.size());
		assertEquals("Sign", ((Map<?, ?>) positions.get(0)).get("fieldName"));

		// without one: the filled PDF is mailed as the policy document
		String plain = template(holderField);
		String plainHolder = unique("Holder");
		call(HttpMethod.POST, "/template/createDocument", Map.of("templateId", plain, "File Name", plainHolder, "signusername", "Jim Roe",
				"signusermail", "jim@example.org", "copyTo", "agent@example.org", "Holder", "Jim Roe"), String.class);
		// The mail goes to the signer address with copyTo as cc, and the filled PDF is attached as
		// base64 contentBytes.
		JsonNode mail = mailsTo("jim@example.org").get(0);
		assertEquals("Policy Document", mail.get("subject").asText());
		assertEquals("agent@example.org", mail.at("/ccRecipients/0/emailAddress/address").asText());
		assertTrue(text(Base64.getDecoder().decode(mail.at("/attachments/0/contentBytes").asText())).contains("Jim Roe"));
	}

	// A DigiSign template of the fields with its PDF, filed in a folder
	@SafeVarargs
	private String template(Map<String, Object>... fields) throws Exception {
		String name = unique("Policy");
		// The template is saved with a selected folder, and its PDF is uploaded in a second
		// multipart call so that createDocument has a file to fill.
		String id = (String) call(HttpMethod.POST, "/template/save", Map.of("templateName", name, "templateType", "DigiSign",
				"fields", List.of(fields), "selectedFolder", Map.of("folderid", "policies", "folderName", "Policies")), Map.class)
				.getBody().get("templateId");
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file("policy.pdf", pdf("Policy of")));
		form.add("templateType", "DigiSign");
		form.add("templateName", name);
		form.add("templateId", id);
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// The upload status is not checked here; the first test checks it.
		rest.exchange(url("/template/save-Template-file"), HttpMethod.POST, new HttpEntity<>(form, headers), Void.class);
		return id;
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(List<?> templates) {
		// Each listed template is a map, and only its templateId is kept, in list order.
		return ((List<Map<String, Object>>) templates).stream().map(t -> (String) t.get("templateId"))
				.collect(java.util.stream.Collectors.toList());
	}
}
