/*
 * Converts uploaded files into other formats. TIFF and JPG images are drawn onto PDFBox pages. MSG
 * and EML mail bodies become HTML that Jsoup parses and ITextRenderer lays out. Plain text is set
 * word by word with PDFBox, and Word and Excel documents go to LibreOffice through jodconverter
 * using the injected OfficeManager. Videos and HEIF/HEIC images are handed to external ffmpeg or
 * magick processes. TIFF, MSG, JPG and HEIF/HEIC results come back in memory as MockMultipartFile
 * objects named after the upload; EML, TXT, Office and saved-as-is results are written under
 * environmentProperties.getConvertionPath() and returned as File objects.
 */
package com.brivoTra.pdfconverterUtil;

import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.exception.DocumentConversionException;
import com.brivoTra.exception.FileProcessingException;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.xhtmlrenderer.pdf.ITextRenderer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jodconverter.core.DocumentConverter;
import org.jodconverter.core.document.DefaultDocumentFormatRegistry;
import org.jodconverter.core.document.DocumentFormat;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.office.OfficeManager;
import org.jodconverter.local.LocalConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Converts uploaded files to PDF (JPG, TIFF, MSG, Excel, EML, TXT, DOC, DOCX),
 * HEIF/HEIC images to JPG and videos to MP4.
 */

@Component
public class Pdfconverter {

	/**
	 * Shared by every doConvert call; each call wraps it in a new LocalConverter rather than
	 * keeping a converter in a field.
	 */
	private final OfficeManager officeManager;

	/**
	 * Field-injected, so it is only usable once Spring has populated the bean. Its
	 * getConvertionPath() is concatenated straight onto file names in the EML, TXT and
	 * saveFileAsIs paths, so there the configured value has to end with a separator.
	 */
	@Autowired
	private EnvironmentProperties environmentProperties;

	/**
	 * The office manager arrives through the constructor, while environmentProperties is injected
	 * into the field afterwards.
	 */
	public Pdfconverter(OfficeManager officeManager) {
		this.officeManager = officeManager;
	}

	public static final String HELVETICA_TTF = "helvetica.ttf";

	/**
	 * Draws each frame of a possibly multi-page TIFF on its own default-size PDPage, which is US
	 * Letter (612 x 792 pt). The PDF is returned in memory, named from the upload's base name.
	 */
	public MultipartFile convertTiffToPdfMultipart(MultipartFile tiffFile) throws IOException {
	    // Generate the file name by removing the extension and adding ".pdf"
	    String filename = tiffFile.getOriginalFilename();
	    if (filename == null || filename.isEmpty()) {
	        throw new IllegalArgumentException("Original filename is null");
	    }
	    // The base name drops only the last extension and keeps any directory part of the client
	    // name, e.g. "scan.page.tif" gives "scan.page", and "scan" stays "scan".
	    String baseName = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;

	    try (PDDocument document = new PDDocument();
	         ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

	        // Use ImageReader to read the multipage TIFF file
	        ImageInputStream input = ImageIO.createImageInputStream(tiffFile.getInputStream());
	        // ImageIO picks the reader from the stream content, not from the file name, so an
	        // upload no installed reader recognises fails here.
	        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);

	        if (!readers.hasNext()) {
	            throw new IOException("No ImageReader found for TIFF format");
	        }

	        ImageReader reader = readers.next();
	        reader.setInput(input);

	        // Passing true lets the reader scan the whole stream to count the frames, rather than
	        // return -1 for an unknown count.
	        int numImages = reader.getNumImages(true);

	        for (int i = 0; i < numImages; i++) {
	            BufferedImage image = reader.read(i);

	            // Create a new page for each image
	            PDPage page = new PDPage();
	            document.addPage(page);

	            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
	                // LosslessFactory stores the pixels without JPEG recompression, so TIFF scans
	                // keep their exact pixels at the cost of a larger PDF.
	                PDImageXObject imageXObject = LosslessFactory.createFromImage(document, image);

	                // Calculate image dimensions to fit the page
	                float imageWidth = image.getWidth();
	                float imageHeight = image.getHeight();
	                float pageWidth = page.getMediaBox().getWidth();
	                float pageHeight = page.getMediaBox().getHeight();
	                // Fit by width first: a 1000 x 500 image has ratio 2, so it is drawn 612 wide
	                // and 306 high.
	                float aspectRatio = imageWidth / imageHeight;
	                float finalWidth = pageWidth;
	                float finalHeight = finalWidth / aspectRatio;

	                // If the image height exceeds the page height, scale it down further
	                if (finalHeight > pageHeight) {
	                    // A tall image, e.g. 500 x 1000 (ratio 0.5), would be 1224 high at full
	                    // width, so it is capped at 792 high and 396 wide instead.
	                    finalHeight = pageHeight;
	                    finalWidth = finalHeight * aspectRatio;
	                }

	                // Center the image on the page
	                float x = (pageWidth - finalWidth) / 2;
	                // Centring offsets: for the 612 x 306 case x = 0 and y = (792 - 306) / 2 =
	                // 243; for the 396 x 792 case x = 108 and y = 0.
	                float y = (pageHeight - finalHeight) / 2;

	                contentStream.drawImage(imageXObject, x, y, finalWidth, finalHeight);
	            }
	        }

	        document.save(outputStream);

	        // Create a MultipartFile from the PDF output stream
	        return new MockMultipartFile(baseName + ".pdf", baseName + ".pdf", "application/pdf", outputStream.toByteArray());

	    } catch (Exception e) {
	        e.printStackTrace();
	        // Every exception raised inside the try, including runtime ones, reaches the caller as
	        // an IOException with the original as cause.
	        throw new IOException("Failed to convert TIFF to PDF", e);
	    }
	}




	/**
	 * Reads an Outlook MSG upload, takes its body as HTML (or wraps the plain-text body), and
	 * renders it to an in-memory PDF named after the upload.
	 */
	public MultipartFile convertMsgToPdfMultipart(MultipartFile msgFileFormat) throws IOException {
		  // Generate the file name by removing the extension and adding ".pdf"
		String originalFilename = msgFileFormat.getOriginalFilename();
		if (originalFilename == null || originalFilename.isEmpty()) {
		    throw new IllegalArgumentException("Original filename is null");
		}
		

	    String baseName = originalFilename.contains(".") ? originalFilename.substring(0, originalFilename.lastIndexOf('.')) : originalFilename;

	    try {
	        // Parse the MSG file
				File msgFile = FileRetrivingHelperUtils.convertMultiPartFileToFile(msgFileFormat, msgFileFormat.getName());
			// The upload is first written to disk by the helper, and the parser works on that
			// file; the helper is given the multipart's form field name from getName(), not the
			// original file name.
			MsgParser parser = new MsgParser();
			Message msg = parser.parseMsg(msgFile);

	        // Get HTML content from the MSG file
	        String html = msg.getConvertedBodyHTML();
	        if (html == null) {
	            // If no HTML content is found, convert the plain text to HTML
	            String plainText = msg.getBodyText();
	            // With no HTML body the plain text is placed inside pre, so its line breaks
	            // survive rendering; a null text gives an empty page.
	            html = "<html><body><pre>" + (plainText != null ? plainText : "") + "</pre></body></html>";
	        }
	        // When the HTML has paragraph tags, every literal "<br/>" is removed. Other spellings
	        // such as "<br>" or "<br />" are left as they are.
	        if (html.contains("<p>")) {
				html = html.replaceAll("<br/>", "");
			}

	        // Convert HTML to PDF using iText
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        ITextRenderer renderer = new ITextRenderer();
	        // Jsoup turns loose mail HTML into a well-formed tree, and W3CDom converts it into the
	        // DOM that the XHTML renderer accepts; the base URL is null.
	        renderer.setDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), null);
	        // layout() has to run before createPDF(); the renderer writes into the in-memory
	        // stream.
	        renderer.layout();
	        renderer.createPDF(outputStream);

	        // Return the PDF as a MultipartFile
	        return new MockMultipartFile(baseName + ".pdf", baseName + ".pdf", "application/pdf", outputStream.toByteArray());

	    } catch (Exception e) {
	        e.printStackTrace();
	        throw new IOException("Failed to convert MSG to PDF", e);
	    }
	}

	
	
	/**
	 * Static, so the static helpers printProcessOutput and mailText's callers share the same
	 * logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(Pdfconverter.class);

	
	/**
	 * Wraps a single JPG in a one-page PDF whose page has the image's pixel size in points. An 800
	 * x 600 image gives an 800 x 600 pt page, with the image drawn at the origin and no scaling.
	 */
	public MultipartFile convertJpgToPdfMultipart(MultipartFile jpgFile) throws IOException {
		String filename = jpgFile.getOriginalFilename();
		if (filename == null || filename.isEmpty()) {
			throw new IllegalArgumentException("Original filename is null or empty");
		}
		String baseName = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;
		// Read before the try, so a failure to read the upload reaches the caller unwrapped, while
		// failures inside the try are logged and wrapped.
		byte[] imageBytes = jpgFile.getBytes();

		try (PDDocument document = new PDDocument(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// Create a PDImageXObject from JPG byte array
			PDImageXObject image = PDImageXObject.createFromByteArray(document, imageBytes, filename);

			// Get image dimensions
			float width = image.getWidth();
			float height = image.getHeight();

			// Create a new PDF page and make it the size of the image
			PDPage page = new PDPage(new PDRectangle(width, height));
			// The page box is the image size, so nothing is cropped or centred.
			document.addPage(page);

			// Draw the image onto the page
			try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
				contentStream.drawImage(image, 0, 0, width, height);
			}

			// Save the document to the output stream
			document.save(outputStream);

			// Convert ByteArrayOutputStream to MultipartFile
			return new MockMultipartFile(baseName + ".pdf", baseName + ".pdf", "application/pdf",
					outputStream.toByteArray());
		} catch (Exception e) {
			// Log the exception and throw IOException
			log.error("Error during JPG to PDF conversion", e);
			throw new IOException("Failed to convert JPG to PDF", e);
		}
	}
	

	
	  /**
	   * Parses an EML upload with JavaMail, picks a body through mailText, renders it as HTML and
	   * writes the PDF into the conversion path. The PDF is returned as a File.
	   */
	  @SuppressWarnings("resource")
	public File convertEmlToPdf(MultipartFile emlFile) throws IOException, MessagingException {

		  // Only null is rejected here; an empty name passes through to the path built below.
		  if (emlFile.getOriginalFilename() == null) {
		        throw new IllegalArgumentException("Original filename is null");
		    }

		  String originalFilename=emlFile.getOriginalFilename();
		  // The output name is the part before the first dot of the name without directories, e.g.
		  // "C:\mail\report.v2.eml" gives "report.pdf". A name starting with a dot such as ".eml"
		  // gives ".pdf".
		  String pdfFilePath = environmentProperties.getConvertionPath()+ fileNameOnly(originalFilename).split("\\.")[0] + ".pdf";
	        File emlfile = FileRetrivingHelperUtils.convertMultiPartFileToFile(emlFile,emlFile.getName());
	        String emlFilePath = emlfile.getPath();
		  
		  try (FileInputStream fis = new FileInputStream(emlFilePath)) {
	            // An empty Properties is enough because the session is used only to parse the
	            // message, not to connect anywhere.
	            Session session = Session.getDefaultInstance(new Properties());
	            MimeMessage message = new MimeMessage(session, fis);
	           
	            // Extract email content 
	            Object body = message.getContent();
	            // Multipart bodies are searched for text by mailText; any other body is cast to
	            // String directly.
	            String content = body instanceof Multipart ? mailText((Multipart) body) : (String) body;
	           
	            // Create PDF document 
	            File pdfFile = new File(pdfFilePath);
	            OutputStream outputStream = new FileOutputStream(pdfFile);
	            ITextRenderer renderer = new ITextRenderer();
	            // A plain-text body also goes through the HTML parser, so its line breaks are
	            // rendered as ordinary whitespace.
	            renderer.setDocument(new W3CDom().fromJsoup(Jsoup.parse(content)), null);
	            renderer.layout();
	            renderer.createPDF(outputStream);
		        
	           
	            log.info("EML file converted to PDF successfully.");
		        } catch (FileNotFoundException e) {
					log.error("File not found Exception with message :{}",e.getMessage());
					throw e;
				}
		        catch (IOException e) {
		        	log.error("IOException happened with message :{}",e.getMessage());
		        	throw e;
				}
		        catch (MessagingException e) {
		        	log.error("MessagingException wiht message :{}",e.getMessage());
		        	throw e;
		        }
		  
		  // Returns a fresh File for the same path the PDF was written to.
		  return new File(pdfFilePath);
	        
	    }

	  // the text of a multipart mail: its HTML part, else its first plain text part, looking into nested parts
	  private static String mailText(Multipart multipart) throws MessagingException, IOException {
		  String text = "";
		  // Scans the parts in order and returns at the first direct text/html part. When nothing
		  // is found the result is "". Example: a mixed message holding [alternative(plain, html),
		  // plain attachment] yields the nested HTML, because the inner call returns it and the
		  // later parts cannot replace it.
		  for (int i = 0; i < multipart.getCount(); i++) {
			  BodyPart part = multipart.getBodyPart(i);
			  if (part.isMimeType("text/html")) {
				  return part.getContent().toString();
			  } else if (part.isMimeType("multipart/*")) {
				  String inner = mailText((Multipart) part.getContent());
				  // A nested result is kept only if no text was found by an earlier part, so the
				  // first non-empty text wins.
				  text = text.isEmpty() ? inner : text;
			  } else if (part.isMimeType("text/plain") && text.isEmpty() && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
				  text = part.getContent().toString();
			  }
		  }
		  return text;
	  }
	  
	
	    /**
	     * Lays out a text upload on Letter pages in 12 pt Liberation Sans with 50 pt margins,
	     * wrapping at whitespace. It saves the PDF into the conversion path and returns it as a
	     * File.
	     */
	    public File convertTxtToPdf(MultipartFile txtFile) throws IOException {
	    	if (txtFile.getOriginalFilename() == null) {
		        throw new IllegalArgumentException("Original filename is null");
		    }
	    	try (InputStream is = txtFile.getInputStream();
	    		     PDDocument document = new PDDocument()) {
	    		    // Liberation Sans (PDFBox's own copy) also encodes Greek and Cyrillic, which the standard Helvetica cannot
	    		    PDFont font = PDType0Font.load(document, PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
	    		    int fontSize = 12;
	    		    float margin = 50;
	    		    // 12 * 1.5 = 18 pt baseline-to-baseline step.
	    		    float fontSizeWithLineSpacing = fontSize * 1.5f; // Include line spacing

	    		    // No charset is given, so the bytes are decoded with the JVM's default
	    		    // charset.
	    		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    		    PDPage page = new PDPage();
	    		    document.addPage(page);

	    		    // Starts on the first baseline, 792 - 50 = 742 pt up from the bottom.
	    		    float y = page.getMediaBox().getHeight() - margin;
	    		    float x = margin;
	    		    // 612 - 2 * 50 = 512. It is compared against x, which starts at 50, so words
	    		    // are placed while x + width stays within 512.
	    		    float pageWidth = page.getMediaBox().getWidth() - 2 * margin; // Maximum line width for wrapping

	    		    // Not in the try-with-resources because it is replaced at each page break;
	    		    // each instance is ended and closed by hand before the next is opened.
	    		    PDPageContentStream contentStream = new PDPageContentStream(document, page);
	    		    contentStream.setFont(font, fontSize);
	    		    contentStream.beginText();
	    		    // Inside a text block newLineAtOffset is relative to the start of the current
	    		    // line, so each later (0, -18) moves down one line and back to the left
	    		    // margin.
	    		    contentStream.newLineAtOffset(x, y);

	    		    String line;
	    		    while ((line = reader.readLine()) != null) {
	    		    	
	    		    	// Removes U+FEFF characters; a UTF-8 file that begins with a byte order
	    		    	// mark keeps it at the start of the first line after decoding.
	    		    	line = line.replace("\uFEFF", "");
	    		        // Runs of spaces and tabs collapse into one separator, and leading
	    		        // whitespace produces an empty first token, which is skipped below.
	    		        String[] words = line.split("\\s+"); // Split line into words
	    		        for (String word : words) {
	    		            if (word.isEmpty()) continue;
	    		            // Font widths are in thousandths of the font size: a word 2500 units
	    		            // wide at 12 pt takes 2500 / 1000 * 12 = 30 pt.
	    		            float wordWidth = (font.getStringWidth(word) / 1000) * fontSize;

	    		            // Moves to the next line before drawing a word that would reach past x
	    		            // = 512; the word is then drawn at the start of the new line.
	    		            if (x + wordWidth > pageWidth) {
	    		                contentStream.newLineAtOffset(0, -fontSizeWithLineSpacing);
	    		                x = margin;
	    		                y -= fontSizeWithLineSpacing;

	    		                // Below the bottom margin the current page is finished and a new
	    		                // one begins. Font and text position are set again because they do
	    		                // not carry across content streams.
	    		                if (y < margin) {
	    		                    contentStream.endText();
	    		                    contentStream.close();
	    		                    page = new PDPage();
	    		                    document.addPage(page);
	    		                    contentStream = new PDPageContentStream(document, page);
	    		                    contentStream.setFont(font, fontSize);
	    		                    y = page.getMediaBox().getHeight() - margin;
	    		                    contentStream.beginText();
	    		                    contentStream.newLineAtOffset(margin, y);
	    		                }
	    		            }
	    		            contentStream.showText(word + " ");
	    		            // Advances by the word plus the width of the trailing space that
	    		            // showText just drew.
	    		            x += wordWidth + (font.getStringWidth(" ") / 1000) * fontSize; // Add space width
	    		        }
	    		        // Each input line ends with a line break, so an empty input line leaves a
	    		        // blank line. From 742 in 18 pt steps, y falls below 50 after 39 lines
	    		        // (742 - 39 * 18 = 40), so a page holds 39 lines.
	    		        contentStream.newLineAtOffset(0, -fontSizeWithLineSpacing);
	    		        x = margin;
	    		        y -= fontSizeWithLineSpacing;

	    		        if (y < margin) {
	    		            contentStream.endText();
	    		            contentStream.close();
	    		            page = new PDPage();
	    		            document.addPage(page);
	    		            contentStream = new PDPageContentStream(document, page);
	    		            contentStream.setFont(font, fontSize);
	    		            y = page.getMediaBox().getHeight() - margin;
	    		            contentStream.beginText();
	    		            contentStream.newLineAtOffset(margin, y);
	    		        }
	    		    }
	    		    contentStream.endText();
	    		    contentStream.close();
	    		    // The name was already checked at the top; the output path is built only after
	    		    // the layout is done.
	    		    String originalFilename=txtFile.getOriginalFilename();
	    		    if (originalFilename == null) {
	    		        throw new IllegalArgumentException("Original filename is null");
	    		    }
	    		    
	    		    // Same naming as the EML path, e.g. "notes.final.txt" gives "notes.pdf"; an
	    		    // existing file of that name is overwritten.
	    		    String outputFilePath = environmentProperties.getConvertionPath()+ fileNameOnly(originalFilename).split("\\.")[0] + ".pdf";
	    		    document.save(outputFilePath);
	    		    return new File(outputFilePath);
	    		} catch (IOException ex) {
	    		    // Only IOExceptions are logged and rethrown here; runtime exceptions from the
	    		    // font or layout pass through untouched.
	    		    ex.printStackTrace(); // Log the exception
	    		    throw ex; // Re-throw the exception to propagate the error
	    		}
	   }

	    /**
	     * Accepts names ending in .docx or .doc (any letter case) and sends both to LibreOffice
	     * through convertDocToPdf. Any other name, and any failure, comes back as a
	     * DocumentConversionException.
	     */
	    public File convertDocxToPdf(MultipartFile file) throws DocumentConversionException {
	        String originalFilename = file.getOriginalFilename();
	        if (originalFilename == null) {
	            throw new DocumentConversionException("File does not have a valid name");
	        }
	        try {
	            convertMultiPartFileToFile(file, originalFilename);
	        } catch (IOException e) {
	            throw new DocumentConversionException("Error converting multipart file to file", e);
	        }
	        File pdfFile;
	        // Both branches make the same call; they differ only in the error message that wraps a
	        // failure.
	        if (originalFilename.toLowerCase().endsWith(".docx")) {
	            try {
	                pdfFile = convertDocToPdf(file, originalFilename);
	            } catch (Exception e) {
	                throw new DocumentConversionException("Error converting DOCX to PDF", e);
	            }
	        } else {
	            if (!originalFilename.toLowerCase().endsWith(".doc")) {
	                throw new DocumentConversionException("Unsupported file format: " + originalFilename);
	            }
	            try {
	                pdfFile = convertDocToPdf(file, originalFilename);
	            } catch (Exception e) {
	                throw new DocumentConversionException("Error converting DOC to PDF", e);
	            }
	        }
	        return pdfFile;
	    }

	    /**
	     * Writes the upload's bytes into the system temp directory under its bare file name,
	     * replacing any file of the same name there.
	     */
	    private File convertMultiPartFileToFile(MultipartFile file, String fileName) throws IOException {
	        File convFile = new File(System.getProperty("java.io.tmpdir") + "/" + fileNameOnly(fileName));
	        try (FileOutputStream fos = new FileOutputStream(convFile)) {
	            fos.write(file.getBytes());
	        }
	        return convFile;
	    }

	    /**
	     * Keeps the text after the last '/' or '\' so client-supplied paths from either platform
	     * reduce to a name: "x/y/z.txt" gives "z.txt", "C:\docs\a.doc" gives "a.doc", and "a.doc"
	     * is unchanged. A trailing separator gives "".
	     */
	    private static String fileNameOnly(String fileName) {
	        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
	        return separator >= 0 ? fileName.substring(separator + 1) : fileName;
	    }

	
    
	
	

	
	
	
	/**
	 * Logs the process's standard output line by line until end of stream. A read error is logged
	 * here and not thrown to the caller.
	 */
	private static void printProcessOutput(Process process) throws IOException {
	    log.info("entered error print method");

	    InputStream inputStream = process.getInputStream();
	   
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
	        String line;
	        while ((line = reader.readLine()) != null) {
	            log.info("Process Output: {}", line);
	        }
	    }catch(IOException e) {
	    	log.error("An error occurred while printing the process input: {}", e.getMessage());
	    }
	
	}

	
    /**
     * Copies the stream into a temp file and runs ffmpeg to produce H.264 video with AAC audio. It
     * waits up to 600 seconds and returns the whole MP4 in memory, and both temp files are removed
     * afterwards. The caller's input stream is read to its end but not closed here.
     */
    public InputStream convertToMp4Type(InputStream inputStream) throws IOException {
        File tempInputFile = File.createTempFile("input", ".tmp");
        File tempOutputFile = File.createTempFile("output", ".mp4");

        // A fallback for the output file; the finally block below deletes it in every case anyway.
        tempOutputFile.deleteOnExit();

        try (FileOutputStream fos = new FileOutputStream(tempInputFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }

        // createTempFile has already created the output file, so -y is needed for ffmpeg to
        // overwrite it; the .mp4 suffix tells ffmpeg which container to write.
        ProcessBuilder pb = new ProcessBuilder(
                "ffmpeg",
                "-y",
                "-i", tempInputFile.getAbsolutePath(),
                "-c:v", "libx264",
                "-preset", "fast",
                "-crf", "23",
                "-c:a", "aac",
                "-b:a", "128k",
                tempOutputFile.getAbsolutePath()
        );
        // stderr is merged into stdout, and both are then inherited by the server process.
        pb.redirectErrorStream(true);
        // ffmpeg's progress goes to the server's output, so a full pipe cannot stop it while it is waited for
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);

        try {
            Process process = pb.start();
           
            int timeout = 600;
            // waitFor returns false on timeout without stopping the process, so it is destroyed
            // explicitly before failing.
            boolean completed = process.waitFor(timeout, TimeUnit.SECONDS);
            if (!completed) {
            	log.error("Conversion timed out after " + timeout + " seconds for file: {}", tempInputFile.getName());
                process.destroy();
                throw new IOException("Conversion process timed out.");
            }

            printProcessOutput(process);
            // exitValue is read only after waitFor has confirmed the process ended, where it
            // cannot throw IllegalThreadStateException.
            int resultCode = process.exitValue();
            if (resultCode != 0) {
            	log.error("{}{} for file: {}","Conversion failed with exit code;", resultCode, tempInputFile.getName());
                throw new IOException("Conversion failed.");
            }

            // Convert output file to InputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole converted video is buffered in memory before the temp file is deleted in
            // the finally block.
            try (FileInputStream fis = new FileInputStream(tempOutputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            }

            return new ByteArrayInputStream(baos.toByteArray());

        } catch (IOException e) {
            // Timeout and exit-code failures thrown above land here too, so the caller sees them
            // wrapped once more with the temp file name.
            log.error("Error during video conversion for file: {}. Error: {}", tempInputFile.getName(), e.getMessage(), e);
            throw new IOException("Error during video conversion for file: " + tempInputFile.getName(), e);
        } catch (InterruptedException e) {
            log.error("Thread was interrupted during video conversion for file: {}", tempInputFile.getName(), e);
            Thread.currentThread().interrupt(); // Reset interrupt status
            throw new IOException("Thread interrupted during video conversion for file: " + tempInputFile.getName(), e);
        } finally {
            // Runs on success and on every failure; a failed delete is only logged.
            boolean isDeleted = tempInputFile.delete();
            if (isDeleted) {
                log.info("Temporary input file deleted successfully: {}", tempInputFile.getName());
            } else {
                log.warn("Failed to delete temporary input file: {}", tempInputFile.getName());
            }

            isDeleted = tempOutputFile.delete();
            if (isDeleted) {
                log.info("Temporary output file deleted successfully: {}", tempOutputFile.getName());
            } else {
                log.warn("Failed to delete temporary output file: {}", tempOutputFile.getName());
            }
        }
    }
    
    


	   /**
	    * Converts any document LibreOffice can read into PDF via doConvert. It writes the PDF into
	    * the conversion path and returns its File, using the name before the first dot, e.g.
	    * "budget.final.xlsx" gives "budget.pdf".
	    */
	   public File convertDocToPdf(MultipartFile inputFile,String originalfileName) throws IOException {
	        // The target is looked up by extension in jodconverter's default registry; the input
	        // format is not given.
	        DocumentFormat conversionTargetFormat = DefaultDocumentFormatRegistry.getFormatByExtension("pdf");
	        ByteArrayOutputStream convertedFile = doConvert(conversionTargetFormat, inputFile.getInputStream());
	        // Creates the conversion directory on first use; the mkdirs result is not checked.
	        File outputDir = new File(environmentProperties.getConvertionPath());
	        if (!outputDir.exists()) {
	            outputDir.mkdirs();
	        }
	        // File(parent, child) inserts the separator itself, so this path does not depend on a
	        // trailing separator in the configured value.
	        File pdfFile = new File(outputDir, fileNameOnly(originalfileName).split("\\.")[0] + ".pdf");
	        String filePath = pdfFile.getAbsolutePath();
	        try (FileOutputStream fos = new FileOutputStream(filePath)) {
	            fos.write(convertedFile.toByteArray());
	        }catch(IOException e) {
	        	log.error("An Error Occured while converting the doc to PDF :{}",e.getMessage());
	        }
	        return pdfFile;
	        
	      
	    }

	   
	   /**
	    * Runs one conversion through LibreOffice into an in-memory stream. OfficeException is
	    * logged and rethrown as IOException, so callers handle a single exception type.
	    */
	   public ByteArrayOutputStream doConvert(final DocumentFormat targetFormat,final InputStream inputFile) throws IOException {
		   ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				   // A lightweight converter is built per call around the shared office manager.
				   DocumentConverter converter = LocalConverter.builder()
		                .officeManager(officeManager)
		                .build();
				   try {
					converter.convert(inputFile).to(outputStream).as(targetFormat)
					       .execute();
				} catch (OfficeException e) {
					log.error("An Error occured while converting the file by using libreOffice :{}",e.getMessage());
					throw new IOException("Failed to convert the file with LibreOffice", e);
				}
				   return outputStream;
	    }
		
	   
	   
	    
	    
    
	   
	    
		/**
		 * Turns a HEIF upload into a JPEG by having ffmpeg write MJPEG to its stdout. The result
		 * is returned in memory as "<base>.jpg", and the temp copy of the upload is deleted in
		 * every case.
		 */
		public MultipartFile convertHeifToJpgMultipart(MultipartFile inputFile) throws IOException {
		    if (inputFile == null || inputFile.getOriginalFilename() == null) {
		        throw new IllegalArgumentException("File or file name cannot be null");
		    }

		    String originalFileName = inputFile.getOriginalFilename();
		    String baseName = originalFileName.contains(".") ?
		            originalFileName.substring(0, originalFileName.lastIndexOf('.')) :
		            originalFileName;

		    // The temp copy is named from the upload name with directories stripped.
		    File tempInputFile = FileRetrivingHelperUtils.convertMultiPartFileToFile(inputFile, fileNameOnly(originalFileName));

		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		    try {
		        ProcessBuilder pb = new ProcessBuilder(
		                "ffmpeg",
		                "-y",
		                "-i", tempInputFile.getAbsolutePath(),
		                "-f", "image2pipe",
		                "-vcodec", "mjpeg",
		                "pipe:1"
		        );

		        // the tool's messages go to the server's output, not into the image read from stdout
		        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

		        Process process = pb.start();

		        // stdout is drained fully before waiting, so ffmpeg never blocks on a full pipe;
		        // the 60-second limit below only starts once the output has ended.
		        try (InputStream processInput = process.getInputStream()) {
		            byte[] buffer = new byte[8192];
		            int bytesRead;

		            while ((bytesRead = processInput.read(buffer)) != -1) {
		                outputStream.write(buffer, 0, bytesRead);
		            }
		        }

		        // Reached after stdout has closed, so this normally returns at once unless the
		        // process lingers after closing its output.
		        boolean completed = process.waitFor(60, TimeUnit.SECONDS);

		        if (!completed) {
		            // destroyForcibly kills the process rather than asking it to exit.
		            process.destroyForcibly();
		            throw new IOException("HEIF to JPG conversion timed out");
		        }

		        int exitCode = process.exitValue();

		        if (exitCode != 0) {
		            throw new IOException("FFmpeg failed with exit code " + exitCode);
		        }

		        // Return MultipartFile from output stream
		        return new MockMultipartFile(
		                baseName + ".jpg",
		                baseName + ".jpg",
		                "image/jpeg",
		                outputStream.toByteArray()
		        );

		    } catch (InterruptedException e) {
		        // Only interruption is caught; IOExceptions from starting or reading the process
		        // reach the caller as they are.
		        Thread.currentThread().interrupt();
		        throw new IOException("HEIF to JPG conversion interrupted", e);
		    } finally {
		        if (tempInputFile.exists()) {
		            tempInputFile.delete();
		        }
		    }
		}
		
		
		/**
		 * Same flow as the HEIF method, but uses ImageMagick's magick command, which must be on
		 * the PATH. It writes JPEG to stdout and returns "<base>.jpg" in memory.
		 */
		public MultipartFile convertHeicToJpgMultipart(MultipartFile inputFile) throws IOException {
		    if (inputFile == null || inputFile.getOriginalFilename() == null) {
		        throw new IllegalArgumentException("Original filename is null");
		    }

		    String originalFileName = inputFile.getOriginalFilename();
		    String baseName = originalFileName.contains(".") ?
		            originalFileName.substring(0, originalFileName.lastIndexOf('.')) :
		            originalFileName;

		    File tempInputFile = FileRetrivingHelperUtils.convertMultiPartFileToFile(inputFile, fileNameOnly(originalFileName));

		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		    try {
		        // Use ImageMagick's `magick` command
		        List<String> command = Arrays.asList(
		            "magick",
		            tempInputFile.getAbsolutePath(),
		            "jpg:-"  // Output to standard output pipe
		        );

		        ProcessBuilder pb = new ProcessBuilder(command);
		        // the tool's messages go to the server's output, not into the image read from stdout
		        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

		        Process process = pb.start();

		        // Drained before waiting, as in the HEIF method, so magick cannot stall on a full
		        // stdout pipe.
		        try (InputStream processInput = process.getInputStream()) {
		            byte[] buffer = new byte[8192];
		            int bytesRead;

		            while ((bytesRead = processInput.read(buffer)) != -1) {
		                outputStream.write(buffer, 0, bytesRead);
		            }
		        }

		        // Wait for ImageMagick process to complete
		        boolean completed = process.waitFor(60, TimeUnit.SECONDS);

		        // A process still running after 60 seconds is killed and the call fails.
		        if (!completed) {
		            process.destroyForcibly();
		            throw new IOException("HEIC to JPG conversion timed out");
		        }

		        int exitCode = process.exitValue();
		        if (exitCode != 0) {
		            throw new IOException("ImageMagick conversion failed with exit code " + exitCode);
		        }

		        return new MockMultipartFile(
		                baseName + ".jpg",
		                baseName + ".jpg",
		                "image/jpeg",
		                outputStream.toByteArray()
		        );

		    } catch (InterruptedException e) {
		        Thread.currentThread().interrupt();
		        throw new IOException("HEIC to JPG conversion interrupted", e);
		    } finally {
		        if (tempInputFile.exists()) {
		            tempInputFile.delete();
		        }
		    }
		}

		
/**
 * Spreadsheets take the same LibreOffice path as Word files, so "sheet.xlsx" becomes "sheet.pdf"
 * in the conversion path.
 */
public File convertExcelToPdf(MultipartFile excelFile) throws IOException {
	return convertDocToPdf(excelFile, excelFile.getOriginalFilename());
}
                         
		
/**
 * Stores the upload unchanged in the conversion path under its bare name and returns that File. A
 * failed transfer becomes a FileProcessingException.
 */
public File saveFileAsIs(MultipartFile file, String fileName) {
	
	fileName = fileNameOnly(fileName);
	// The extension is only logged: "photo.raw" gives "raw", and "README" with no dot gives "".
	int lastIndexOfDot = fileName.lastIndexOf(".");

	// To store the substring before and after the last dot
	String extension = lastIndexOfDot < 0 ? "" : fileName.substring(lastIndexOfDot + 1);
	log.info("the extinsion fo the file path============== {}",extension);
    // Plain concatenation, so the configured path has to end with a separator; a file of the same
    // name is replaced.
    String filePath = environmentProperties.getConvertionPath() + fileName;
    File unknownFile = new File(filePath);
    try {
        file.transferTo(unknownFile);
    } catch (IOException e) {
        throw new FileProcessingException("Failed to save file.", e);
    }
    return unknownFile;
}

	}
