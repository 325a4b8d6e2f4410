/*
 * Accepts an uploaded file on POST /process, passes its stream to
 * DocumentViewerServiceImpl.getDecryptedAndCompressedFile, writes the returned bytes into the
 * output folder and sends the same bytes back as a download named after the upload. Any exception
 * from reading, processing or writing becomes a 500 whose body is the error message as bytes.
 */
package com.brivoTra.externalUsage;

import com.brivoTra.service.DocumentViewerServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ExternalImplementationController {

	@Autowired
	private DocumentViewerServiceImpl imple;

	/**
	 * Ends with a separator because saveProcessedFile appends the file name directly.
	 */
	private static final String SAVE_PATH="C:\\Users\\demo.user\\Documents\\processed\\";

	// output folder: setting process.output.path, SAVE_PATH when it is not set
	@Value("${process.output.path:" + SAVE_PATH + "}")
	private String savePath;
	
	@PostMapping("/process")
	public ResponseEntity<byte[]> processFile(@RequestParam("file") MultipartFile file){
		try {
			InputStream fileInputStream = file.getInputStream();
			byte[] processedData = imple.getDecryptedAndCompressedFile(fileInputStream);
			saveProcessedFile(processedData, file.getOriginalFilename());
			return ResponseEntity.ok().header("Content-Disposition", "attachment; filename=" + file.getOriginalFilename())
					.contentType(MediaType.APPLICATION_OCTET_STREAM).body(processedData);
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(("Error processing file: " + e.getMessage()).getBytes());
		}
	
	}
	private String saveProcessedFile(byte[] fileData, String fileName) throws IOException {
        // keep only the last path element so the upload name cannot leave the output folder
        String safeName = new File(String.valueOf(fileName)).getName();
        // Plain concatenation, so savePath must end with a separator: "C:\out\" plus "a.pdf" gives
        // "C:\out\a.pdf"; a null upload name becomes a file called "null".
        File outputFile = new File(savePath + safeName);
        // With no options Files.write creates the file or truncates an existing one, so a later
        // upload with the same name replaces the earlier file.
        Files.write(outputFile.toPath(), fileData);
        return outputFile.getAbsolutePath();
    }
	
}
