/*
 * File and byte helpers shared by the importers and exporters: GZIP packing of stored values,
 * reading a whole stream, the XML document builder, and zip archives of a staging folder.
 * zip and unzip are called inside lambdas, so they throw no checked exception.
 */
package datamaster.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class IOWorker {

	/**
	 * Null stays null.
	 */
	public static byte[] zip(byte[] data) {
		if (data == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
			gos.write(data);
		} catch (IOException ex) {
			System.out.println("IOWorker.zip: " + ex);
			return null;
		}
		return bos.toByteArray();
	}

	public static byte[] zip(String data) {
		return data == null ? null : zip(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns null when the data is not packed by zip, so callers can fall back to the raw bytes.
	 */
	public static byte[] unzip(byte[] data) {
		if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b)
			return null;
		try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gis.readAllBytes();
		} catch (IOException ex) {
			System.out.println("IOWorker.unzip: " + ex);
			return null;
		}
	}

	public static String unzipToStr(byte[] data) {
		return DMUtils.toStr(unzip(data));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] read(InputStream is) throws IOException {
		try (is) {
			return is.readAllBytes();
		}
	}

	public static DocumentBuilder xmlBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Extracts every entry of zipFile under destDir; false when the archive can't be read.
	 */
	public static boolean zipExtract(File zipFile, File destDir) {
		Path dest = destDir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				Path target = dest.resolve(entry.getName()).normalize();
				if (!target.startsWith(dest))
					throw new IOException("Entry outside destination folder: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (IOException ex) {
			System.out.println("IOWorker.zipExtract: " + ex);
			return false;
		}
	}

	/**
	 * Packs every file under folder into zipFile, with paths relative to folder.
	 */
	public static void zipFolder(String folder, String zipFile) throws IOException {
		Path root = Paths.get(folder);
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path file : files) {
				zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zos);
				zos.closeEntry();
			}
		}
	}

	public static void delDir(File dir) throws IOException {
		if (!dir.exists())
			return;
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(path);
			}
		}
	}
}
