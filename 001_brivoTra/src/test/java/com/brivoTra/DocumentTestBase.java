package com.brivoTra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Documents as a user stores them: an application account made by GET /document/createToken and
 * files uploaded into it by POST /explorer/uploadFile (the QR code names the folder, so no barcode
 * service is asked). Names carry a counter, as every test class shares one database.
 */
public abstract class DocumentTestBase extends AppTestBase {

	private static final AtomicInteger COUNT = new AtomicInteger();

	/** A name no other test has used. */
	protected static String unique(String prefix) {
		return prefix + COUNT.incrementAndGet() + "x" + (System.nanoTime() % 100000);
	}

	/** A new application account; answers its id (the token's userReferenceId). */
	protected String application(String name) {
		return (String) call(HttpMethod.GET, "/document/createToken?name={n}", null, Map.class, name).getBody()
				.get("userReferenceId");
	}

	/**
	 * Uploads one file into the application; a QR code "c<chapter>-<product>..kyc" files it under the
	 * product's folder and "Chapter-<chapter>" (product 1001 is Harry-Porter). Answers the document id.
	 */
	protected String upload(String applicationId, String qrCode, String fileName, String content, boolean isRevision) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("files", new ByteArrayResource(content.getBytes()) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		body.add("applicationId", applicationId);
		body.add("qrCode", qrCode);
		body.add("tags", "colour:blue");
		body.add("isRevision", String.valueOf(isRevision));
		body.add("signDoc", "false");
		body.add("isBulkUpload", "false");
		HttpHeaders headers = auth();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		Map<?, ?> response = rest.exchange(url("/explorer/uploadFile"), HttpMethod.POST, new HttpEntity<>(body, headers),
				Map.class).getBody();
		return (String) ((Map<?, ?>) ((List<?>) response.get("fileDatas")).get(0)).get("documentId");
	}

	/** A call as the signed-in admin. */
	protected <T> ResponseEntity<T> call(HttpMethod method, String path, Object body, Class<T> type, Object... vars) {
		return rest.exchange(url(path), method, new HttpEntity<>(body, auth()), type, vars);
	}
}
