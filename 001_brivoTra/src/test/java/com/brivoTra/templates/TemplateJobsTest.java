package com.brivoTra.templates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.SignTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Issue 12, job 24 of the notes: template administration over HTTP by the signed-in admin.
 */
class TemplateJobsTest extends SignTestBase {

	@Test
	void templatesAreSavedListedCountedFiledAndDeleted() throws Exception {
		int sequence = call(HttpMethod.GET, "/template/getSequence", null, Integer.class).getBody();
		String barcodeName = unique("Invoice");
		String barcodeId = (String) call(HttpMethod.POST, "/template/save", Map.of("templateName", barcodeName, "templateType", "Barcode",
				"frames", List.of(Map.of("name", "code", "x", 1.5, "y", 2.5, "width", 30, "height", 10))), Map.class).getBody().get("templateId");
		String name = unique("Contract");
		Map<String, Object> field = Map.of("fieldName", "Holder", "fieldType", "text", "top", 100, "left", 50, "width", 200, "height", 20);
		String id = (String) call(HttpMethod.POST, "/template/save", Map.of("templateName", name, "templateType", "DigiSign",
				"sequenceNumber", sequence, "fields", List.of(field)), Map.class).getBody().get("templateId");

		assertEquals(sequence + 1, call(HttpMethod.GET, "/template/getSequence", null, Integer.class).getBody());
		assertTrue(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name).getBody());
		assertFalse(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name + "-new").getBody());

		Map<?, ?> template = call(HttpMethod.GET, "/template/getTemplate-by-Id?templateId={t}", null, Map.class, id).getBody();
		assertEquals(name, template.get("templateName"));
		assertEquals("Holder", ((Map<?, ?>) ((List<?>) template.get("fields")).get(0)).get("fieldName"));
		Map<?, ?> barcodeTemplate = call(HttpMethod.GET, "/template/getTemplate-by-Id?templateId={t}", null, Map.class, barcodeId).getBody();
		assertEquals(1, ((Map<?, ?>) ((List<?>) barcodeTemplate.get("frames")).get(0)).get("id"));

		assertTrue(ids(call(HttpMethod.GET, "/template/getTemplatesByType?skip=0&limit=1000&type=3", null, List.class).getBody()).contains(id));
		assertTrue(ids(call(HttpMethod.GET, "/template/get-all-Templates?skip=0&limit=1000", null, List.class).getBody()).containsAll(List.of(id, barcodeId)));
		List<String> barcodeTemplates = ids(call(HttpMethod.GET, "/template/getTemplates?type=Barcode", null, List.class).getBody());
		assertTrue(barcodeTemplates.contains(barcodeId));
		assertFalse(barcodeTemplates.contains(id));
		int count = call(HttpMethod.GET, "/template/get-template-count?type=3", null, Integer.class).getBody();

		byte[] file = pdf("Contract of {Holder}");
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file("contract.pdf", file));
		form.add("templateType", "DigiSign");
		form.add("templateName", name);
		form.add("templateId", id);
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		assertTrue(rest.exchange(url("/template/save-Template-file"), HttpMethod.POST, new HttpEntity<>(form, headers), Void.class)
				.getStatusCode().is2xxSuccessful());
		assertArrayEquals(file, call(HttpMethod.GET, "/template/template-edit-file?templateId={t}", null, byte[].class, id).getBody());

		call(HttpMethod.GET, "/template/deleteTemplate-by-Id?templateId={t}", null, Void.class, id);
		assertFalse(call(HttpMethod.GET, "/template/checkDuplicateTemplateName?templateName={n}", null, Boolean.class, name).getBody());
		assertEquals(count - 1, call(HttpMethod.GET, "/template/get-template-count?type=3", null, Integer.class).getBody());
		assertFalse(ids(call(HttpMethod.GET, "/template/get-all-Templates?skip=0&limit=1000", null, List.class).getBody()).contains(id));
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(List<?> templates) {
		return ((List<Map<String, Object>>) templates).stream().map(t -> (String) t.get("templateId"))
				.collect(java.util.stream.Collectors.toList());
	}
}
