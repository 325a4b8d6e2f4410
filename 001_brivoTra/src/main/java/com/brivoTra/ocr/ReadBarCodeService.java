package com.brivoTra.ocr;

import com.brivoTra.configurations.EnvironmentProperties;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayOutputStream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Component
public class ReadBarCodeService {

	private static final Logger log = LoggerFactory.getLogger(ReadBarCodeService.class);

	@Autowired
	private EnvironmentProperties environmentProperties;

	@Autowired
	private RestTemplate restTemplate;

	public String getBarCodeFromDocumentOld(MultipartFile multipartfile) throws IOException {
		
		String fileName;
		byte[] fileBytes;
		String barcode = null;
		
		try {
			
			fileName = multipartfile.getOriginalFilename();
			fileBytes = multipartfile.getBytes();
			log.info("get barcode entered filename : {}",fileName);
			
			// Check if the file is a PDF and process only the first page
	        if (fileName != null && fileName.toLowerCase().endsWith(".pdf")) {
	            // Extract the first page of the PDF using Apache PDFBox
	            fileBytes = extractFirstPage(fileBytes);
	            // Use the first page for barcode extraction
	            barcode = getBarcodeFromBytes(fileBytes, "firstPage.pdf");
	        } else {
	            // If not a PDF, process the entire file for barcode extraction
	            barcode = getBarcodeFromBytes(fileBytes, fileName);
	        }
			
		}
		catch(IOException e) {
			log.error("Error happened while getting barcode from the Document Old {} and error message {}",multipartfile.getOriginalFilename(),e.getMessage());
			throw e;
		}
	       return barcode;
	}

	public byte[] extractFirstPage(byte[] fileBytes) throws IOException {
        try (PDDocument document = PDDocument.load(fileBytes)) {
            Splitter splitter = new Splitter();
            List<PDDocument> pages = splitter.split(document);

            // Get the first page and save it to a byte array
            try (PDDocument firstPageDocument = pages.get(0)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                firstPageDocument.save(baos);
                return baos.toByteArray();
            } finally {
                for (int i = 1; i < pages.size(); i++) {
                    pages.get(i).close();
                }
            }
        }
    }
	

	public String getBarcodeFromFile(File file) {
		String barcode = "";
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();

		// Set headers
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);



		// Create FileSystemResource for the file
		FileSystemResource fileResource = new FileSystemResource(file);

		// Add the file parts to the multipart request
		map.add("file", fileResource);


		// Prepare the request entity
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);

		// Determine the endpoint URL
		String endpointurl = environmentProperties.getBarCodeScannerURL();
		ResponseEntity<String> result = restTemplate.exchange(endpointurl, HttpMethod.POST, requestEntity,
				String.class);
		if(result.getBody() != null) {
		JSONObject json = new JSONObject(result.getBody());
		barcode = json.getString("data");
		log.info("------------barcode------------------------ {}", barcode);
		}
		return barcode;
	}
	
	public String barcodefromFileInbuildCode(File file) throws IOException, NotFoundException, ChecksumException, FormatException {
		BufferedImage image = ImageIO.read(file);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
 
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
 
        Reader reader = new MultiFormatReader();
        Result result = reader.decode(bitmap);
 
        String barcodeValue = result.getText();
        log.info("Barcode value :{}",barcodeValue);
        return barcodeValue;
	}
	
	/**
     * Reads the barcode from the byte array of a document.
     * 
     * @param fileBytes The byte array of the file (whether image or PDF) from which to extract the barcode.
     * @param originalFilename The filename sent with the uploaded file part.
     * @return The extracted barcode as a string.
     */
	public String getBarcodeFromBytes(byte[] fileBytes, String originalFilename) {
		String barcode = "";
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();

		// Set headers for a multipart form-data request
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);

		// Create ByteArrayResource directly from byte array
		ByteArrayResource fileResource = new ByteArrayResource(fileBytes) {
			// Override to provide a filename for the multipart upload
			@Override
			public String getFilename() {
				return originalFilename;
			}
		};

		// Add the file part to the multipart request
		map.add("file", fileResource);

		// Prepare the request entity with the headers and the multipart map
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);

		// Determine the barcode scanning endpoint URL
		String endpointUrl = environmentProperties.getBarCodeScannerURL();

		try { 
		    log.info("call initiated.....");

			// Send the request using RestTemplate and parse the response
			ResponseEntity<String> result = restTemplate.exchange(endpointUrl, HttpMethod.POST, requestEntity,
					String.class);

			log.info("call ended.....");

			if (result.getBody() != null) {
				JSONObject json = new JSONObject(result.getBody());
				barcode = json.getString("data");
				log.info("------------barcode------------------------{}", barcode);
			}
		} catch (Exception e) {
			log.error("An error occured while getting the barCode from the Bytes ");
			log.error(e.getMessage());
		}

		log.info(barcode);
		return barcode;
	}
}
