/*
 * Migrates documents into the file explorer from either an uploaded Excel sheet or a local
 * directory. It then writes a CSV of file names and document ids into that directory. When files
 * are supplied, the first one is read as a sheet whose rows name files to upload, and the
 * remaining files are uploaded directly. Otherwise every regular file in path is converted to PDF
 * and uploaded. Results are kept in a map keyed by document id, so a repeated id overwrites the
 * earlier name.
 */
package com.brivoTra.migration;

import com.brivoTra.exception.DVException;
import com.brivoTra.fileExplorer.IFIleExplorerService;
import com.brivoTra.fileUtils.FileRetrivingHelperUtils;
import com.brivoTra.models.DocumentFileData;
import com.brivoTra.models.DocumentUploadResponse;
import com.brivoTra.service.IAppendDocumentService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MigrationBatch {
	private static final Logger log = LoggerFactory.getLogger(MigrationBatch.class);

	@Autowired
	private IAppendDocumentService iAppendDocumentService;

	@Autowired
	private IFIleExplorerService fIleExplorerService;

	@Autowired
	private FileRetrivingHelperUtils fileRetrivingHelperUtils;

	/**
	 * Direct uploads get the reference "H/" + qrCode + "/" + subGroupName + "/" + base name, where
	 * the base name is the text before the first dot. For example, "scan.v2.pdf" with qrCode Q1
	 * and subgroup S gives "H/Q1/S/scan". The CSV is written only when at least one entry was
	 * recorded.
	 */
	public Map<String, String> migrateFiles(List<MultipartFile> files, String appId, String subGroupName, String qrCode, String path)
			throws DVException {
		Map<String, String> response = new HashMap<>();
		if (files != null && !files.isEmpty()) {
			response = readExcelFile(files.get(0), path, qrCode, appId);
			// The first element, the sheet already read above, is left out of the direct uploads.
			files = files.subList(1, files.size());
		} else {
			if (path == null || path.isEmpty()) {
				return response;
			}
			files = retrieveFilesFromPath(path);
			if (files != null && !files.isEmpty()) {
				files = iAppendDocumentService.convertToPdf(files);
			}
		}
		if (files != null && !files.isEmpty()) {
			for (int i = 0; i < files.size(); i++) {
				MultipartFile file = files.get(i);
				if (file != null) {
					String originalFilename = file.getOriginalFilename();
					if (originalFilename != null) {
						String name = originalFilename.split("\\.")[0];
						String refId = "H/" + qrCode + "/" + subGroupName + "/" + name;
						String docId = uploadFile(file, appId, subGroupName, refId, name);
						// A failed upload returns "" as its id. All failed uploads therefore share
						// the key "", and only the last one's name is kept.
						response.put(docId, name);
					}
				}
			}
		}
		if (!response.isEmpty()) {
			createTxtFileAndSaveResponse(response, path);
		}
		return response;
	}

	/**
	 * The qrCode parameter receives the full reference built by the caller and is passed in the
	 * reference position. The result is the id of the first returned file data. A DVException is
	 * logged and "" is returned.
	 */
	private String uploadFile(MultipartFile file, String appId, String subGroupName, String qrCode, String name) {
		List<MultipartFile> files = new ArrayList<>();
		files.add(file);
		DocumentUploadResponse res;
		try {
			res = fIleExplorerService.uploadFile(files, null, subGroupName, appId, null, null, null, null, null, qrCode, false, null, null,
					null, false, null, null, name, null, null, null, null, null, false, false, false, null);
			DocumentFileData data = res.getFileDatas().get(0);
			return data.getDocumentId();
		} catch (DVException e) {
			log.error("An Error occurred while uploading the file :{} ", e.getMessage());
		}
		return "";
	}

	/**
	 * Lists only the top level of the directory; subdirectories are skipped. On an IOException it
	 * returns whatever was collected so far, possibly an empty list.
	 */
	private List<MultipartFile> retrieveFilesFromPath(String directoryPath) {
		List<MultipartFile> files = new ArrayList<>();
		// Get the directory path
		Path dirPath = Paths.get(directoryPath);
		// Open a stream to read the directory
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirPath)) {
			for (Path path : directoryStream) {
				if (Files.isRegularFile(path)) {
					File file = path.toFile();
					MultipartFile multipartFile = fileRetrivingHelperUtils.convert(file);
					files.add(multipartFile);
				}
			}
		} catch (IOException e) {
			log.error("An error occured while Retriving the Files From the path :{}", e.getMessage());
		}

		return files;
	}

	private void createTxtFileAndSaveResponse(Map<String, String> response, String path) {
		// The Joda LocalDate prints as yyyy-MM-dd, so runs on the same day write the same file
		// name, and FileWriter truncates the earlier output.
		String outputPath = path + "/migrated_" + LocalDate.now() + ".csv";
		File file = new File(outputPath);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write("File Name, Document ID");
			writer.newLine();

			for (Map.Entry<String, String> entry : response.entrySet()) {
				// Fields are joined by a bare comma without quoting, name first and id second,
				// matching the header.
				writer.write(entry.getValue() + "," + entry.getKey());
				writer.newLine();
			}
		} catch (IOException e) {
			log.error("An Error occurred while Create Text file And Saving the response with message :{}", e.getMessage());
		}
	}

	/**
	 * Reads every row of the first sheet, including any header row. Column 0 is the remote folder
	 * path and column 1 is the file name. A row whose upload throws IOException is logged and
	 * skipped, while a DVException stops the whole batch. A failure opening the workbook is
	 * printed, and the rows collected so far are returned.
	 */
	private Map<String, String> readExcelFile(MultipartFile file, String localPath, String qrCode, String appId) throws DVException {
		Map<String, String> response = new HashMap<>();
		if (!file.isEmpty()) {
			try (InputStream inputStream = file.getInputStream(); Workbook workbook = new XSSFWorkbook(inputStream)) {

				Sheet sheet = workbook.getSheetAt(0); // Assuming the data is on the first sheet
				for (Row row : sheet) {
					String path = row.getCell(0).getStringCellValue(); // First column (path)
					String fileName = row.getCell(1).getStringCellValue(); // Second column (file name)

					String docId;
					try {
						docId = processUpload(path, fileName, localPath, qrCode, appId, response);
					} catch (IOException e) {
						log.error("An Error occurred while processing the file :{} with message :{}", fileName, e.getMessage());
						continue;
					}
					response.put(docId, fileName);
					log.info("");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			log.info("The file is empty.");
		}
		return response;
	}

	/**
	 * Rejects names with a ".." path element before touching the file system. It then uploads with
	 * the reference "H/" + qrCode + "/" + sheet path, so qrCode Q1 and path "A/B" give "H/Q1/A/B".
	 */
	private String processUpload(String path, String fileName, String localPath, String qrCode, String appId,
			Map<String, String> response) throws IOException, DVException {
		if (hasParentReference(fileName)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		// With an empty localPath, the file name alone is used, relative to the working directory.
		// Otherwise the name is resolved as a child of localPath.
		File file = localPath == null || localPath.isEmpty() ? new File(localPath + fileName) : new File(localPath, fileName);
		MultipartFile mFile = fileRetrivingHelperUtils.convert(file);

		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("H/");
		pathBuilder.append(qrCode);
		pathBuilder.append("/");
		pathBuilder.append(path);
		List<MultipartFile> files = new ArrayList<>();
		files.add(mFile);
		DocumentUploadResponse res = fIleExplorerService.uploadFile(files, null, null, appId, null, null, null, null, null,
				pathBuilder.toString(), false, null, null, null, false, null, null, null, null, null, null, null, null, false, false,
				false, null);

		DocumentFileData data = res.getFileDatas().get(0);
		return data.getDocumentId();
	}

	/**
	 * Checks each element of the name parsed as a path. So "../x" and "a/../b" are rejected, while
	 * "a..b" passes.
	 */
	private static boolean hasParentReference(String fileName) {
		for (Path element : Paths.get(fileName)) {
			if ("..".equals(element.toString())) {
				return true;
			}
		}
		return false;
	}
}
