/*
 * Checks that the /process endpoint turns the bytes the upload stored in Mongo back into the
 * uploaded content. It answers with that content and also writes it to the configured output
 * folder under the posted file name. The test uploads a document, reads the stored copy straight
 * from its GridFS bucket, and posts those bytes back as a multipart file.
 */
package com.brivoTra.externalUsage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.brivoTra.DocumentTestBase;
import com.brivoTra.models.MainFIleData;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class ProcessJobTest extends DocumentTestBase {

	@Value("${process.output.path}")
	private String outputPath;

	@Test
	void processTurnsAStoredFileBackIntoTheDocumentAndKeepsIt() throws Exception {
		String content = "%PDF-1.4 processed " + unique("n");
		String doc = upload(application(unique("Process")), "c1-1001xxkyc", "kept.pdf", content, false);
		MainFIleData data = mongo.findById(doc, MainFIleData.class);
		// The bucket name is the document's reference collection prefixed with ORIGINAL_. The file
		// in it is then picked by the documentId kept in its GridFS metadata.
		GridFSBucket bucket = GridFSBuckets.create(mongo.getDb(), "ORIGINAL_" + data.getReferenceCollectionName());
		GridFSFile stored = bucket.find(Filters.eq("metadata.documentId", doc)).first();
		ByteArrayOutputStream storedBytes = new ByteArrayOutputStream();
		bucket.downloadToStream(stored.getObjectId(), storedBytes);

		Files.createDirectories(Path.of(outputPath));
		String name = unique("stored") + ".pdf";
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// A plain ByteArrayResource has no file name, and Spring's multipart writer sends a
		// resource as a file part only when it has one. The anonymous override supplies the name,
		// which is also where the output copy is expected.
		body.add("file", new ByteArrayResource(storedBytes.toByteArray()) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		byte[] answer = call(HttpMethod.POST, "/process", body, byte[].class).getBody();
		assertArrayEquals(content.getBytes(), answer);
		assertArrayEquals(content.getBytes(), Files.readAllBytes(Path.of(outputPath, name)));
	}
}
