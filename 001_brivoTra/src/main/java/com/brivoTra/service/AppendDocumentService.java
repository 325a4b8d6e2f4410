/*
 * Appends uploaded files to a document already stored in GridFS, or joins several uploads into a
 * single PDF. appendDocument checks the uploads and turns them into one PDF through
 * appendAllFilesOne or convertToPdf. It then restores the stored original to a temporary PDF with
 * convert and joins the two with append in a directory under the configured conversion path. The
 * result is either uploaded as a new revision or written back over the stored original, with an
 * optional Kafka message. convertPdfFile picks a converter by file extension, and baseName strips
 * directories from the names used for temporary files.
 */
package com.brivoTra.service;

import com.brivoTra.classification.ClassificationFactory;
import com.brivoTra.classification.IClassifications;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorId;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.kafka.ProducerService;
import com.brivoTra.models.DocumentDetail;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.pdfconverterUtil.Pdfconverter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AppendDocumentService implements IAppendDocumentService {

	private static final Logger log = LoggerFactory.getLogger(AppendDocumentService.class);
	
	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	@Autowired
	private EnvironmentProperties environmentProperties;

	@Autowired
	private DocumentViewerServiceImpl documentViewerServiceImpl;

	@Autowired
	private FileRetrivingHelperUtils fileRetrivingHelperUtils;
	
	@Autowired
	private Pdfconverter pdfconverter; 
	
	@Autowired
	private ClassificationFactory classificationFactory; 
	
	/**
	 * appendDocument calls appendAllFilesOne and convertToPdf through this injected bean rather
	 * than directly on this instance.
	 */
	@Autowired
	private AppendDocumentService appendDocumentService;

	/**
	 * Used only when Kafka is enabled, to publish the DocumentDetail after the stored original is
	 * replaced in place.
	 */
	@Autowired
	private ProducerService producerService;

	// append document

	@Override
	public String appendDocument(List<MultipartFile> appenddocument, String originalDocumentId, String isVersion)
			throws IOException, DVException {

		// Scanning runs only when the property is exactly the string "true"; the comparison is
		// case-sensitive, so "TRUE" skips the scan.
		if (environmentProperties.getVirusScannerEnable().equals("true"))
			documentViewerServiceImpl.scanFiles(appenddocument);

		File appedfile = null;
		// The suffix test is case-sensitive, so "scan.PDF" counts as not PDF; an empty list
		// matches vacuously and gives true.
		boolean allFilesArePDF = appenddocument.stream()
				.allMatch(file -> file.getOriginalFilename() != null && file.getOriginalFilename().endsWith(".pdf"));
		MainFIleData mainFileData = iDocumentViewerDao.getMainFileDataById(originalDocumentId);
		// With conversion switched off, every upload and the stored main file must already be PDF;
		// the main file name is lowercased and checked for "pdf" without the dot. A null setting
		// does not equal Boolean.FALSE, so it skips this check.
		if (Boolean.FALSE.equals(environmentProperties.getPdfConvertion())
				&& (!allFilesArePDF || !mainFileData.getFileMetaData().getFileName().toLowerCase().endsWith("pdf"))) {
			ErrorId error = new ErrorId("DVE0022", "All files must be in PDF format.");
			throw new DVException(error);
		}
		// several files are first joined into one PDF, in their order
		List<MultipartFile> multipartFiles = appenddocument.size() > 1 ? appendDocumentService.appendAllFilesOne(appenddocument, null)
				: appendDocumentService.convertToPdf(appenddocument);
		// Only the first element is used; convertPdfFile reports a failed conversion as a null
		// entry, which is caught here.
		MultipartFile multipartFile = multipartFiles.get(0);
		if (multipartFile == null)
			throw new IOException("Failed to convert file to PDF.");
		// Only the base name of the client's file name is passed on for the temporary file.
		appedfile = FileRetrivingHelperUtils.convertMultiPartFileToFile(multipartFile,
				baseName(multipartFile.getOriginalFilename()));

		// The stored original is looked up in the ORIGINAL_ bucket of the document's collection
		// prefix, and in the ZIPPED_ bucket when it is not found there.
		GridFSDBFile file = iDocumentViewerDao
				.getGridFsFileByQuery("ORIGINAL_" + mainFileData.getReferenceCollectionName(), originalDocumentId);

		if (file == null)
			file = iDocumentViewerDao.getGridFsFileByQuery(
					"ZIPPED_" + mainFileData.getReferenceCollectionName(), originalDocumentId);
		convert(file.getInputStream(),
				environmentProperties.getConvertionPath() + "original" + mainFileData.get_id().toString() + ".pdf");
		file.getInputStream().close();
		MultipartFile files;
		List<MultipartFile> fileList = new ArrayList<>();
		try {
			File originalFile = new File(
					environmentProperties.getConvertionPath() + "original" + mainFileData.get_id().toString() + ".pdf");

			// append writes the joined PDF to <original path>_merged/<base name of the stored file
			// name>, and the next statement rebuilds that exact path, so both places must keep the
			// same naming.
			if(appedfile!=null && mainFileData.getFileMetaData()!=null)
			append(originalFile, appedfile, mainFileData.getFileMetaData().getFileName());
			File mergedFile = new File(originalFile.getPath() + "_merged",
					baseName(mainFileData.getFileMetaData().getFileName()));
			// The merged file becomes a MultipartFile first; only afterwards are the merged file,
			// its _merged directory, the original copy and the appended temporary file deleted.
			files = fileRetrivingHelperUtils.convert(mergedFile);
			boolean isDeletedFirst = mergedFile.delete();
			// File.delete removes a directory only once it is empty, so this must follow the
			// deletion of the merged file; its result is ignored.
			mergedFile.getParentFile().delete();
			if (isDeletedFirst)
				log.info("File successfully deleted.");
			else
				log.info("The file could not be deleted.");
			boolean isDeletedSecond = originalFile.delete();
			appedfile.delete();
			if (isDeletedSecond)
				log.info("The file was deleted successfully.");
			else
				log.info("The file could not be deleted.");
		} catch (IOException e) {
			// Only IOException is handled here; the IllegalStateException thrown by append passes
			// through unchanged.
			log.error("Error Occurred while converting original file to multipartFile for the mainFile id {} error message {}", mainFileData.get_id().toString(), e.getMessage());
			throw new IOException();
		}
		fileList.add(files);

		// isVersion must be exactly "true" to store the merged PDF as a new revision; any other
		// value replaces the stored original in place.
		if (isVersion.equals("true")) {

			// The arguments are positional: the main file's user account id and name fill urId and
			// urName, its unique reference fills qrCode, and isRevision is true; every other
			// argument is null or false.
			documentViewerServiceImpl.uploadFile(fileList, null, null, null, null, mainFileData.getUserAccountId(),
					mainFileData.getUserAccountName(), null, null, null, null, null, null,
					mainFileData.getDocumentUniqueReference(), true, null, false, null, null, null, null, null, null,
					null, null, false, false, false, null);

		} else {

			// The replacement reuses the old GridFS record's metadata, file name and content type,
			// read from the record already fetched above.
			DBObject metadata = file.getMetaData();
			String filename = file.getFilename();
			String contentType = file.getContentType();

			iDocumentViewerDao.removeGridFsFile((ObjectId) file.getId(),
					"ORIGINAL_" + mainFileData.getReferenceCollectionName());
			iDocumentViewerDao.saveGridFsFile(files.getInputStream(), metadata, filename, contentType,
					"ORIGINAL_" + mainFileData.getReferenceCollectionName());

			// The message identifies the document by its main file id and its collection prefix.
			DocumentDetail kafkaConvertion = new DocumentDetail();
			kafkaConvertion.setDocumentId(mainFileData.get_id().toString());
			kafkaConvertion.setCollectionPrefixName(mainFileData.getReferenceCollectionName());

			// With Kafka enabled, the CONVERTED_ entry with the old file's id is removed before
			// the message is sent.
			if (environmentProperties.getKafkaEnable()) {
				iDocumentViewerDao.removeGridFsFile((ObjectId) file.getId(),
						"CONVERTED_" + mainFileData.getReferenceCollectionName());
				producerService.send(kafkaConvertion);
			}

		}
		return "Appended successfully";
	}

	@Override
	public String appendUploadDocument(String qrCode, String appId) {

		// The barcode is reformatted by the classification process chosen from the
		// unique-reference setting, then looked up together with the application id; the stored
		// document's id is returned as a string.
		IClassifications classification = classificationFactory
				.getClasstficationProcess(environmentProperties.getUniqueReference());
		qrCode = classification.getFormattedBarcode(qrCode);

		MainFIleData oldVersionFile = iDocumentViewerDao.getByDocUniqueId(qrCode, appId);

		return oldVersionFile.get_id().toString();
	}

	// write the decrypted and unzipped original document to the given path
	
	public void convert(InputStream inputStream, String filePath) throws IOException, DVException {
		File outputFile = new File(filePath);
		// getDecryptedAndUncompressedFile reads the whole stream, and unzipByteArray then unpacks
		// that result; both belong to the document viewer service.
		byte[] bytes = documentViewerServiceImpl.getDecryptedAndUncompressedFile(inputStream);
		byte[] unZipBytes = documentViewerServiceImpl.unzipByteArray(bytes);
		// The output file is created or overwritten; a write failure is printed and rethrown
		// unchanged.
		try (FileOutputStream fos = new FileOutputStream(outputFile)) {
			fos.write(unZipBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	// append two documents using itext pdf merge

	private void append(File orignalFile, File appendDocument, String id) {
		PdfReader reader1 = null;
		PdfReader reader2 = null;
		// The output goes to a sibling directory named after the original file's path plus
		// _merged, created with any missing parents. The file inside takes the base name of the id
		// argument, which appendDocument fills with the stored file name.
		File outputDir = new File(orignalFile.getPath() + "_merged");
		outputDir.mkdirs();
		try (FileOutputStream outputStream = new FileOutputStream(new File(outputDir, baseName(id)))) {

			reader1 = new PdfReader(orignalFile.getPath());
			reader2 = new PdfReader(appendDocument.getPath());

			// PdfReader pages count from 1. Example: an original of 3 pages plus an addition of 2
			// gives 5; i = 1..3 copy the original's pages, while i = 4 and 5 copy pages 4 − 3 = 1
			// and 5 − 3 = 2 of the addition.
			int totalPages = reader1.getNumberOfPages() + reader2.getNumberOfPages();

			Document document = new Document();
			PdfCopy copy = new PdfCopy(document, outputStream);

			document.open();

			for (int i = 1; i <= totalPages; i++) {
				PdfImportedPage page;
				if (i <= reader1.getNumberOfPages()) {
					page = copy.getImportedPage(reader1, i);
				} else {
					page = copy.getImportedPage(reader2, i - reader1.getNumberOfPages());
				}
				copy.addPage(page);
			}
			// The document is closed before the copy to finish the output; both readers are closed
			// in finally whether or not copying failed.
			document.close();
			copy.close();

		} catch (Exception e) {
			// Any failure, including an unreadable PDF, is logged and rethrown as an unchecked
			// IllegalStateException carrying the cause.
			log.error("An error Occurred while append the document to the original file {}", e.getMessage());
			throw new IllegalStateException("Failed to append the document to the original file.", e);
		} finally {
			if (reader1 != null)
				reader1.close();
			if (reader2 != null)
				reader2.close();
		}

	}

	//append the multiple documents into single pdf

	@Override
	public List<MultipartFile> appendAllFilesOne(List<MultipartFile> fileList, String fileName)
			throws IOException, DocumentException {
		List<MultipartFile> finalList = new ArrayList<>();

		// A null or empty list is rejected before any PDF objects are created.
		if (fileList == null || fileList.isEmpty()) {
			throw new IllegalArgumentException("File list cannot be null or empty.");
		}

		// Without an explicit name, the output is named after the first upload's original file
		// name.
		if (fileName == null) {
			fileName = fileList.get(0).getOriginalFilename();
			if (fileName == null) {
				throw new IllegalArgumentException("The original filename of the first file is null.");
			}
		}

		if (fileName == null || fileName.isEmpty()) {
			throw new IllegalArgumentException("File name cannot be null or empty.");
		}

		// Everything from the first dot on is dropped: "report.v2.docx" gives "report.pdf", "scan"
		// gives "scan.pdf", and ".docx" gives ".pdf".
		String outputFileName = fileName.split("\\.")[0] + ".pdf";

		// The merged PDF is built entirely in memory in this byte stream.
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		com.lowagie.text.pdf.PdfCopy copy = new com.lowagie.text.pdf.PdfCopy(document, byteArrayOutputStream);

		document.open();

		for (MultipartFile file : fileList) {
			// Each file is converted first; a null result from convertPdfFile aborts the whole
			// merge with an IOException.
			file = convertPdfFile(file);
			if (file == null) {
				throw new IOException("Failed to convert file to PDF.");
			}
			// The converted PDF goes to a temporary file named from the base name of getName(),
			// and its pages are added in order after those of earlier files.
			File appedfile = FileRetrivingHelperUtils.convertMultiPartFileToFile(file, baseName(file.getName()));

			PdfReader reader = null;
			try {
				reader = new PdfReader(appedfile.getPath());
				int numPages = reader.getNumberOfPages();

				for (int i = 1; i <= numPages; i++) {
					com.lowagie.text.pdf.PdfImportedPage page = copy.getImportedPage(reader, i);
					copy.addPage(page);
				}
			} finally {
				// The reader is closed and the temporary file deleted even when reading fails.
				if (reader != null)
					reader.close();
				appedfile.delete();
			}
		}

		// The document must be closed before the stream's bytes are taken, so that the PDF is
		// complete.
		document.close();
		copy.close();
		// The result is a one-element list holding the merged PDF under outputFileName.
		MultipartFile file = fileRetrivingHelperUtils
				.convertByteArray(new ByteArrayResource(byteArrayOutputStream.toByteArray()), outputFileName);
		finalList.add(file);
		return finalList;
	}
	
	/**
	 * Chooses a converter from the lower-cased extension of the original file name. PDFs come back
	 * unchanged, HEIC and HEIF go through JPEG first, and unmatched extensions go to saveFileAsIs.
	 * A null file name or any exception from a converter yields null instead of an exception, so
	 * callers must check the result.
	 */
	public MultipartFile convertPdfFile(MultipartFile file) {
		String fileName = file.getOriginalFilename();	
		try {
			if (fileName == null) {
	            return null;
	        }
			if (fileName.toLowerCase().endsWith(".tiff") || fileName.toLowerCase().endsWith(".tif")) {
				return pdfconverter.convertTiffToPdfMultipart(file);
			} else if (fileName.toLowerCase().endsWith(".msg")) {
				return pdfconverter.convertMsgToPdfMultipart(file);
			} else if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")
					|| fileName.toLowerCase().endsWith(".png")) {
				log.info("Img - Pdf converted successfully");
				return pdfconverter.convertJpgToPdfMultipart(file);
			} else if (fileName.toLowerCase().endsWith(".eml")) {
				File pdfFile = pdfconverter.convertEmlToPdf(file);
				return fileRetrivingHelperUtils.convert(pdfFile);
			} else if (fileName.toLowerCase().endsWith(".txt")) {
				File pdfFile = pdfconverter.convertTxtToPdf(file);
				return fileRetrivingHelperUtils.convert(pdfFile);
			} else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
				File pdfFile = pdfconverter.convertDocxToPdf(file);
				return fileRetrivingHelperUtils.convert(pdfFile);
			} else if (fileName.toLowerCase().endsWith(".pdf")) {
				return file;
			} else if (fileName.toLowerCase().endsWith(".heic")) {
				return pdfconverter.convertJpgToPdfMultipart(pdfconverter.convertHeicToJpgMultipart(file));
			} else if (fileName.toLowerCase().endsWith(".heif")) {
				return pdfconverter.convertJpgToPdfMultipart(pdfconverter.convertHeifToJpgMultipart(file));
			} else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
				File pdfFile = pdfconverter.convertExcelToPdf(file);
				return fileRetrivingHelperUtils.convert(pdfFile);
			} else {
				// The name passed to saveFileAsIs is reduced to its base name first.
				File unknowfile = pdfconverter.saveFileAsIs(file, baseName(fileName));
				return fileRetrivingHelperUtils.convert(unknowfile);
			}
		} catch (Exception e) {
			log.error("An error Occured while converting original file to pdf file :{}", e.getMessage());
			return null;
		}
	}

	// keep only the last path segment of a file name
	private static String baseName(String fileName) {
		if (fileName == null)
			return null;
		// Example: "C:\docs\a.pdf" and "docs/a.pdf" both give "a.pdf". With no separator both
		// lastIndexOf calls return −1 and the whole name is kept.
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String name = fileName.substring(index + 1);
		// A last segment of "." or ".." names a directory rather than a file, so it is rejected.
		if (name.equals("..") || name.equals("."))
			throw new IllegalArgumentException("Invalid file name.");
		return name;
	}

	@Override
	public List<MultipartFile> convertToPdf(List<MultipartFile> files) {
		
	  List<MultipartFile> list = new ArrayList<>();

		// An empty list gives an empty list. Null entries are skipped, but a null result from
		// convertPdfFile is still added, so the list may hold nulls.
		if(files.isEmpty())
		return list;

		for (int i = 0; i < files.size(); i++) {
			if (files.get(i) != null) {
				MultipartFile file = convertPdfFile(files.get(i));
				list.add(file);
			}
		}
		return list;
	}

	
}
