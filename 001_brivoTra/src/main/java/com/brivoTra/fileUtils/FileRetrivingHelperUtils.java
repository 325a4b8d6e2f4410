/*
 * Serves converted HTML files as table markup and style text, draws freehand strokes onto PDFs and
 * raster images, and wraps bytes, files or streams as MultipartFile objects. Both drawing methods
 * write the incoming bytes to a temporary file under the configured conversion path, render the
 * request's strokes into a second temporary file, read that back and delete both files, whether or
 * not rendering succeeded. Every temporary path is built by resolveConversionFile, which rejects
 * names that resolve outside that directory. Stroke colors are parsed from strings shaped like
 * "rgb(255, 0, 0)".
 */
package com.brivoTra.fileUtils;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.models.DrawingCordinates;
import com.brivoTra.models.DrawingRequest;
import com.brivoTra.models.ImageDrawingRequest;
import com.brivoTra.models.PageDrawingMap;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileRetrivingHelperUtils
{

	/**
	 * getExcelHtmlBody replaces each exact occurrence of this borderless table tag with the
	 * border="5" tag below; the fields are public, static and not final, so a change elsewhere
	 * alters that replacement.
	 */
	public static String	cellSpacing		= "<table cellspacing=\"0\" border=\"0\">";
	public static String	cellSpacing1	= "<table cellspacing=\"0\" border=\"5\">";

	private static Logger	logger			= LoggerFactory.getLogger(FileRetrivingHelperUtils.class);

	@Autowired
	private EnvironmentProperties properties;

	/**
	 * To get Excel html content
	 * 
	 * @param filePath
	 * @return List<String>
	 * @throws IOException
	 */
	public List<String> getExcelHtmlBody(String filePath) throws IOException {
		logger.info("DocumentViewer getExcelHtmlBody begins...");
		List<String> datas = new ArrayList<>();
		StringBuilder bldr = new StringBuilder();
		// The whole file is read into memory with the platform default charset, and every line
		// ending becomes '\n'.
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = in.readLine()) != null) {
				bldr.append(line).append('\n');
			}

		}
		String content = bldr.toString();

		// Jsoup tolerates malformed HTML, so a file with no body or table produces an empty list
		// rather than an exception.
		Document html = Jsoup.parse(content);
		Elements body = html.body().getElementsByTag("table");
		String str = cellSpacing;
		String str1 = cellSpacing1;
		// The replacement is a plain string match, so a table tag with different attribute order,
		// quoting or values keeps its original border.
		body.stream().forEachOrdered(table -> datas.add(table.toString().replace(str, str1)));
		logger.info("DocumentViewer getExcelHtmlBody: completed successfully");
		return datas;
	}

	public String extractStylesFromHtml(String filePath) throws IOException {
		logger.info("DocumentViewer extractStylesFromHtml begins...");
		StringBuilder bldr = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = in.readLine()) != null) {
				bldr.append(line).append('\n');
			}

		}
		String content = bldr.toString();

		Document html = Jsoup.parse(content);
		Elements styleelement = html.select("style");
		String style = "";
		// select never returns null; only the first style block is used, and an empty string is
		// returned when the file has none.
		if (styleelement != null && styleelement.first() != null) {
			style = styleelement.first().data();
		}
		logger.info("DocumentViewer extractStylesFromHtml: completed successfully");
		return style;

	}

	/**
	 * To get CSV html content
	 * 
	 * @param filePath
	 * @return str
	 * @throws IOException
	 */
	public String getCSVHtmlBody(String filePath) throws IOException {
		logger.info("DocumentViewer getCSVHtmlBody begins...");
		List<String> datas = new ArrayList<>();
		StringBuilder bldr = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = in.readLine()) != null) {
				bldr.append(line).append('\n');
			}
		}
		String content = bldr.toString();
		Document html = Jsoup.parse(content);
		Elements body = html.body().getElementsByTag("table");
		body.stream().forEachOrdered(table -> datas.add(table.toString()));
		logger.info("DocumentViewer getCSVHtmlBody: completed successfully");
		// Only the first table is returned; a file without any table makes get(0) throw
		// IndexOutOfBoundsException.
		return datas.get(0);
	}

	/**
	 * To draw PDF
	 * 
	 * @param drawing
	 * @param fileData
	 * @param fileName
	 * @return byte[]
	 * @throws DVException
	 */
	public byte[] pdfDrawing(DrawingRequest drawing, byte[] fileData, String fileName) throws DVException {
		// A null request skips all file work and returns the input bytes unchanged.
		if (drawing != null) {
			// The random prefix keeps concurrent requests for the same file name from sharing
			// temporary files.
			String uniqueId = UUID.randomUUID().toString();
			try
			{
				/* Temporary input and output files */
				File inputFile = resolveConversionFile(uniqueId + "_input" + fileName);
				// A fileName containing path segments that leave the conversion directory makes
				// this throw IOException, which the outer catch turns into PDF_DRAWING_ERROR.
				File outputFile = resolveConversionFile(uniqueId + "_output" + fileName);
				try
				{

				try (FileOutputStream os = new FileOutputStream(inputFile))
				{
					os.write(fileData);
				}

				logger.info("DocumentViewer pdfDrawing begins...");
				/* Input file name **/
				PdfReader reader = new PdfReader(inputFile.getPath());
				FileOutputStream stamperOut = null;
				try
				{
				// Lets the stamper modify a PDF that was opened without its owner password, which
				// would otherwise be refused.
				reader.setModificationAllowedWithoutOwnerPassword(true);

				stamperOut = new FileOutputStream(outputFile);
				PdfStamper stamper = new PdfStamper(reader,
						stamperOut);

				for (PageDrawingMap pageDrawings : drawing.getData())
				{
					// Page numbers are 1-based; the page height flips incoming y values, which
					// grow downward, into PDF space whose origin is bottom-left: on a 792-point
					// page, y 100 becomes 692.
					Rectangle rec = reader.getPageSize(pageDrawings.getPageNumber());
					double y = rec.getHeight();
					PdfContentByte over = stamper.getOverContent(pageDrawings.getPageNumber());

					for (DrawingCordinates coOrdinates : pageDrawings.getDrawingCoOrdinates())
					{
						for (List<Object> element : coOrdinates.getCoOrdinates())
						{
							// Each element is a command letter followed by coordinates that must
							// be Double, or the casts throw; letters match case-insensitively and
							// unknown letters are skipped. Q passes a control point and an end
							// point to curveTo.
							if (element.get(0).toString().equalsIgnoreCase("M"))
							{
								over.moveTo((float) (double) element.get(1), (float) (y - (double) element.get(2)));
							}
							if (element.get(0).toString().equalsIgnoreCase("Q"))
							{
								over.curveTo((float) (double) element.get(1), (float) (y - (double) element.get(2)),
										(float) (double) element.get(3), (float) (y - (double) element.get(4)));
							}
							if (element.get(0).toString().equalsIgnoreCase("L"))
							{
								over.lineTo((float) (double) element.get(1), (float) (y - (double) element.get(2)));

							}

						}
						// For "rgb(255, 0, 0)" the split gives "rgb(255", " 0" and " 0)";
						// substring(4) yields "255", and the last part loses its ")" before
						// trimming. The first part is not trimmed, so a space after "(" fails to
						// parse.
						String[] colors = coOrdinates.getColor().split(",");
						int red = Integer.parseInt(colors[0].substring(4));
						int green = Integer.parseInt(colors[1].trim());
						int blue = Integer.parseInt(colors[2].substring(0, colors[2].length() - 1).trim());
						over.setRGBColorStroke(red, green, blue);
						// The whole path built for this DrawingCordinates is stroked once, one
						// point wide, in its color.
						over.setLineWidth(1f);
						over.stroke();

					}

				}
				// Closing the stamper writes the finished PDF; it must happen before outputFile is
				// read.
				stamper.close();
				}
				finally
				{
					if (stamperOut != null)
					{
						stamperOut.close();
					}
					reader.close();
				}
				logger.info("DocumentViewer pdfDrawing: completed successfully");
				// These explicit deletes log the outcome; the finally block below deletes again to
				// cover error paths, and deleting a file that is already gone just returns false.
				if (inputFile.exists())
				{
					boolean isDeleted = inputFile.delete();
					if (isDeleted)
					{
						logger.info("Successfully deleted outputFile: {}", outputFile.getName());
					}
					else
					{
						logger.info("Failed to delete file: {}", inputFile.getName());
					}
				}
				// The output is read into memory before its file is deleted.
				byte[] output = FileUtils.readFileToByteArray(outputFile);
				if (outputFile.exists())
				{
					boolean isDeleted = outputFile.delete();
					if (isDeleted)
					{
						logger.info("Successfully deleted outputFile: {}", outputFile.getName());
					}
					else
					{
						logger.error("Failed to delete outputFile: {}", outputFile.getName());
					}
				}
				return output;
				}
				finally
				{
					inputFile.delete();
					outputFile.delete();
				}
			} catch (Exception e) {
				logger.error("DocumentViewer pdfDrawing: Error while read file.*** ", e);
				throw new DVException(ErrorCodes.PDF_DRAWING_ERROR);
			}

		}
		return fileData;
	}

	/**
	 * To draw image
	 * 
	 * @param drawing
	 * @param fileData
	 * @param filename
	 * @return byte[]
	 * @throws DVException
	 */
	public byte[] imageDrawing(ImageDrawingRequest drawing, byte[] fileData, String filename)
			throws DVException
	{
		logger.info("DocumentViewer imageDrawing: begins");
		try
		{
			String uniqueId = UUID.randomUUID().toString();
			/* Temporary input file */
			File inputFile = resolveConversionFile(uniqueId + filename);
			/* Temporary output file */
			File outputFile = resolveConversionFile(uniqueId + filename + "output");
			try
			{

			try (OutputStream os = new FileOutputStream(inputFile))
			{
				os.write(fileData);
			}
			BufferedImage bufferedImage;
			try (InputStream targetStream = new FileInputStream(inputFile))
			{
				// ImageIO.read returns null for a format it cannot decode, and getGraphics then
				// throws, ending in IMAGE_DRAWING_ERROR.
				bufferedImage = ImageIO.read(targetStream);
			}
			Graphics g = bufferedImage.getGraphics();
			for (DrawingCordinates coOrdinates : drawing.getDrawings())
			{

				String[] colors = coOrdinates.getColor().split(",");
				int red = Integer.parseInt(colors[0].substring(4));
				int green = Integer.parseInt(colors[1].trim());
				int blue = Integer.parseInt(colors[2].substring(0, colors[2].length() - 1).trim());
				Color drawingColor = new Color(red, green, blue);
				g.setColor(drawingColor);

				// Consecutive points are joined with straight lines, ignoring the command letter
				// at index 0; a list with fewer than two points draws nothing. Coordinates are
				// truncated to whole pixels and not flipped, since image y already grows downward.
				for (int i = 0; i < coOrdinates.getCoOrdinates().size() - 1; i++)
				{
					double x1 = (double) coOrdinates.getCoOrdinates().get(i).get(1);
					double y1 = (double) coOrdinates.getCoOrdinates().get(i).get(2);
					double x2 = (double) coOrdinates.getCoOrdinates().get(i + 1).get(1);
					double y2 = (double) coOrdinates.getCoOrdinates().get(i + 1).get(2);

					g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
				}

			}
			// The writer format is the text after the last dot, so "scan.final.png" gives "png"; a
			// name without a dot uses the whole name. If no writer matches, nothing is written and
			// reading outputFile fails.
			String[] file = filename.split("\\.");
			String fileType = file[file.length - 1];
			ImageIO.write(bufferedImage, fileType, outputFile);
			logger.info("DocumentViewer imageDrawing: completed successfully");

			if (inputFile.exists())
			{
				boolean isDeleted = inputFile.delete();
				if (isDeleted)
				{
					logger.info("File deleted successfully: {}", inputFile.getName());
				}
				else
				{
					logger.info("Failed to delete file: {}", inputFile.getName());
				}
			}

			byte[] output = FileUtils.readFileToByteArray(outputFile);
			if (outputFile.exists())
			{
				boolean isDeleted = outputFile.delete();
				if (isDeleted)
				{
					logger.info("Successfully deleted outputFile: {}", outputFile.getName());
				}
				else
				{
					logger.info("failed to delete : {}", outputFile.getName());
				}
			}
			return output;
			}
			finally
			{
				inputFile.delete();
				outputFile.delete();
			}
		} catch (Exception e) {
			logger.error("DocumentViewer imageDrawing: Error while write output file. ", e);
			throw new DVException(ErrorCodes.IMAGE_DRAWING_ERROR);
		}

	}

	/**
	 * The path is plain concatenation, so the configured path must end with a separator. The
	 * canonical parent, with symlinks resolved, must equal the directory of the base: with
	 * "/data/conv/" and "../x" the parent is "/data", so an IOException is thrown. Names reaching
	 * into subdirectories are rejected as well.
	 */
	private File resolveConversionFile(String name) throws IOException {
		String base = properties.getConvertionPath();
		File file = new File(base + name);
		File expectedDir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
		File actualDir = file.getCanonicalFile().getParentFile();
		if (actualDir == null || !actualDir.equals(expectedDir)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * A relative fileName resolves against the working directory, an existing file is overwritten,
	 * and the caller must delete the file afterwards.
	 */
	public static File convertMultiPartFileToFile(MultipartFile multipartFile, String fileName) throws IOException {
		File file = new File(fileName);
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			fos.write(multipartFile.getBytes());
		}
		return file;
	}

	/**
	 * The whole file is loaded into memory; the wrapper keeps only its bytes and name.
	 */
	public MultipartFile convert(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		org.springframework.core.io.ByteArrayResource resource = new org.springframework.core.io.ByteArrayResource(
				bytes);
		return new CustomMultipartFile(resource, file.getName());
	}

	public static MultipartFile convertByteArray(org.springframework.core.io.ByteArrayResource resource,
			String fileName) throws IOException {
		return new CustomMultipartFile(resource, fileName);
	}

	/**
	 * The stream is copied in 1 KB chunks until read returns -1; it is not closed here, so the
	 * caller still owns it.
	 */
	public MultipartFile convertInputStreamToMultiPartFile(InputStream inputStream, String fileName)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;

		while ((bytesRead = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, bytesRead);
		}

		byte[] bytes = outputStream.toByteArray();
		org.springframework.core.io.ByteArrayResource resource = new org.springframework.core.io.ByteArrayResource(
				bytes);
		return new CustomMultipartFile(resource, fileName);
	}

	/**
	 * Fully in-memory MultipartFile: the form field name is always "file" and the content type
	 * always application/octet-stream, whatever the real file type.
	 */
	private static class CustomMultipartFile implements MultipartFile {
		private final org.springframework.core.io.ByteArrayResource resource;

		private final String fileName;

		public CustomMultipartFile(org.springframework.core.io.ByteArrayResource resource, String fileName) {
			super();
			this.resource = resource;
			this.fileName = fileName;
		}

		@Override
		public String getName() {

			return "file";
		}

		@Override
		public String getOriginalFilename() {

			return fileName;
		}

		@Override
		public String getContentType() {

			return "application/octet-stream"; // Always set as byte stream
		}

		@Override
		public boolean isEmpty() {

			// A missing resource counts as empty instead of throwing.
			return resource == null || resource.contentLength() == 0;
		}

		@Override
		public long getSize() {

			return resource.contentLength();
		}

		@Override
		public byte[] getBytes() throws IOException {

			return resource.getByteArray();
		}

		@Override
		public InputStream getInputStream() throws IOException {

			return resource.getInputStream();
		}

		@Override
		public void transferTo(File dest) throws IOException, IllegalStateException {
			// Writes all bytes to dest, creating it or replacing its contents.
			Files.write(dest.toPath(), resource.getByteArray());
		}
	}

}
