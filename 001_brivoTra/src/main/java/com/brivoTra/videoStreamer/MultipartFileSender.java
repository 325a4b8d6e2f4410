/*
 * Serves a viewer session's audio or video document over HTTP with Range support. getStreamingFile
 * turns the stored document into a plain file, named by session and position, under the conversion
 * path's streaming folder. It decrypts and decompresses the document on first use and reuses the
 * file afterwards. serveResource picks that file, or a readable path it is given, then sendRanges
 * parses the Range header through parseRanges. It answers 200 with the whole file, 206 with a
 * single range, 206 with multipart/byteranges, or 416, and copy writes each slice.
 */
package com.brivoTra.videoStreamer;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.exception.DVException;
import com.brivoTra.service.DocumentViewerServiceImpl;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Streams the audio and video documents of a viewer session with HTTP Range support (206 Partial
 * Content, one range or multipart/byteranges), so players can seek. The stored document is
 * decompressed and decrypted once into a file under the conversion folder, which the following
 * range requests of the same session and position read from.
 */
@Component
public class MultipartFileSender {

	private static final Logger logger = LoggerFactory.getLogger(MultipartFileSender.class);

	/**
	 * Each read and write in copy moves at most 64 KiB.
	 */
	private static final int BUFFER_LENGTH = 64 * 1024;

	private static final String MULTIPART_BOUNDARY = "MULTIPART_BYTERANGES";

	private static final String STREAMING_FOLDER = "streaming";

	@Autowired
	private DocumentViewerServiceImpl documentViewerService;

	@Autowired
	private EnvironmentProperties environmentProperties;

	/**
	 * True when the session's document at this position can be streamed; prepares it for streaming.
	 */
	public boolean checkMutipartFileIsAvailable(String documentSessionId, Integer position) throws DVException {
		// The check prepares the file as a side effect, so a later serveResource for the same
		// session and position finds it ready.
		return getStreamingFile(documentSessionId, position) != null;
	}

	/**
	 * Sends the file at path when it is a readable file, otherwise the session's document at position.
	 */
	public void serveResource(HttpServletRequest request, HttpServletResponse response, Path path,
			String documentSessionId, boolean isVideo, Integer position) throws IOException, DVException {
		Path file = path;
		// A missing path, or one that is not a regular file, falls back to the session's stored
		// document.
		if (file == null || !Files.isRegularFile(file)) {
			file = getStreamingFile(documentSessionId, position);
		}
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The type is guessed from the file's extension, for example "abc_3.mp4" gives video/mp4.
		// An extension the JDK does not know falls back to a default chosen by isVideo.
		String contentType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		if (contentType == null) {
			contentType = isVideo ? "video/mp4" : "audio/mpeg";
		}
		sendRanges(request, response, file, contentType);
	}

	private Path getStreamingFile(String documentSessionId, Integer position) throws DVException {
		GridFSDBFile data = documentViewerService.getData(documentSessionId, position);
		if (data == null) {
			logger.error("MultipartFileSender: no document for session {} position {}", documentSessionId, position);
			return null;
		}
		Path folder = Paths.get(environmentProperties.getConvertionPath(), STREAMING_FOLDER);
		// the newer upload keeps types outside its allowed list as "<name>.zip" (application/zip)
		boolean zipped = "application/zip".equalsIgnoreCase(data.getContentType());
		// The name "clip.MP4.zip" becomes "clip.MP4", so the cached file gets the media extension
		// rather than .zip.
		String name = zipped ? data.getFilename().replaceFirst("(?i)\\.zip$", "") : data.getFilename();
		// For session "abc" at position 3 with name "clip.mp4", the target is streaming/abc_3.mp4,
		// shared by every later request for that pair.
		Path target = folder.resolve(documentSessionId + "_" + position + extensionOf(name));
		// An existing file skips the decrypt and unzip work, which matters because players send
		// many range requests per playback.
		if (Files.isRegularFile(target)) {
			return target;
		}
		// The stored bytes are decrypted and uncompressed first, and only the result is unzipped,
		// in that order.
		byte[] content = documentViewerService.getDecryptedAndUncompressedFile(data.getInputStream());
		if (zipped) {
			content = documentViewerService.unzipByteArray(content);
		}
		try {
			Files.createDirectories(folder);
			// Writing to a randomly named .part file and then moving it into place means a request
			// never opens a half-written target.
			Path temp = folder.resolve(UUID.randomUUID() + ".part");
			Files.write(temp, content);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			logger.error("MultipartFileSender: could not prepare {}: {}", target, e.getMessage());
			// A write failure gives null, which serveResource answers with 404 and
			// checkMutipartFileIsAvailable with false.
			return null;
		}
		return target;
	}

	private static String extensionOf(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		String extension = dot < 0 ? "" : fileName.substring(dot);
		// Only a dot followed by 1 to 8 letters or digits is kept, lowercased. "a.MKV" gives
		// ".mkv"; "movie", "a.b c" and "a.toolongext" give "".
		return extension.matches("\\.[A-Za-z0-9]{1,8}") ? extension.toLowerCase() : "";
	}

	private void sendRanges(HttpServletRequest request, HttpServletResponse response, Path file,
			String contentType) throws IOException {
		long length = Files.size(file);
		response.setHeader("Accept-Ranges", "bytes");
		String rangeHeader = request.getHeader("Range");

		List<long[]> ranges = new ArrayList<>();
		// Without a Range header the list stays empty and the whole file is sent with 200.
		if (rangeHeader != null) {
			ranges = parseRanges(rangeHeader, length);
			if (ranges == null) {
				response.setHeader("Content-Range", "bytes */" + length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
		}

		try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
			OutputStream output = response.getOutputStream();
			if (ranges.isEmpty()) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType(contentType);
				response.setHeader("Content-Length", String.valueOf(length));
				copy(input, output, 0, length);
			} else if (ranges.size() == 1) {
				long[] range = ranges.get(0);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				response.setContentType(contentType);
				// For range 0-99 of a 1000-byte file this sends "bytes 0-99/1000" and a
				// Content-Length of 100, because both ends are inclusive.
				response.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
				response.setHeader("Content-Length", String.valueOf(range[1] - range[0] + 1));
				copy(input, output, range[0], range[1] - range[0] + 1);
			} else {
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				response.setContentType("multipart/byteranges; boundary=" + MULTIPART_BOUNDARY);
				for (long[] range : ranges) {
					// Each part starts with a CRLF and the boundary line, then its own
					// Content-Type and Content-Range headers, then a blank line before the bytes.
					output.write(("\r\n--" + MULTIPART_BOUNDARY + "\r\n").getBytes());
					output.write(("Content-Type: " + contentType + "\r\n").getBytes());
					output.write(("Content-Range: bytes " + range[0] + "-" + range[1] + "/" + length + "\r\n\r\n")
							.getBytes());
					copy(input, output, range[0], range[1] - range[0] + 1);
				}
				// The closing boundary ends with "--" to mark the last part. Parts follow the
				// header's order, and overlapping ranges are sent as given.
				output.write(("\r\n--" + MULTIPART_BOUNDARY + "--\r\n").getBytes());
			}
			output.flush();
		}
	}

	/**
	 * The byte ranges of a Range header ("bytes=0-99,200-", "bytes=-500"), clipped to the length;
	 * null when the header is malformed or no range is satisfiable.
	 */
	static List<long[]> parseRanges(String rangeHeader, long length) {
		// Only the bytes unit is accepted, with digits, a dash and optional spaces after commas;
		// "items=0-1" or "bytes=a-b" give null.
		if (!rangeHeader.matches("^bytes=\\d*-\\d*(,\\s*\\d*-\\d*)*$")) {
			return null;
		}
		List<long[]> ranges = new ArrayList<>();
		for (String part : rangeHeader.substring("bytes=".length()).split(",")) {
			part = part.trim();
			int dash = part.indexOf('-');
			// The regex guarantees every part contains a dash, so indexOf never returns -1 here.
			String startText = part.substring(0, dash);
			String endText = part.substring(dash + 1);
			long start;
			long end;
			if (startText.isEmpty()) {
				if (endText.isEmpty()) {
					return null;
				}
				// A suffix range "bytes=-500" on a 1000-byte file gives 500-999; a suffix longer
				// than the file starts at 0; "bytes=-0" is skipped.
				long suffix = Long.parseLong(endText);
				if (suffix == 0) {
					continue;
				}
				start = Math.max(0, length - suffix);
				end = length - 1;
			} else {
				start = Long.parseLong(startText);
				// The end is clipped to the last byte, so "bytes=900-2000" on a 1000-byte file
				// gives 900-999, and "bytes=900-" gives the same.
				end = endText.isEmpty() ? length - 1 : Math.min(Long.parseLong(endText), length - 1);
			}
			// Reversed ranges such as "50-10", and starts past the end such as "1000-" on 1000
			// bytes, are dropped. If every range is dropped the method returns null.
			if (start > end || start >= length) {
				continue;
			}
			ranges.add(new long[] { start, end });
		}
		return ranges.isEmpty() ? null : ranges;
	}

	private static void copy(RandomAccessFile input, OutputStream output, long start, long count)
			throws IOException {
		byte[] buffer = new byte[BUFFER_LENGTH];
		// The file is read by seeking, so each range in a multipart response starts at its own
		// offset.
		input.seek(start);
		long remaining = count;
		while (remaining > 0) {
			// Reads never exceed the remaining count, so a slice ends exactly at the range's last
			// byte.
			int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read < 0) {
				// If the file is shorter than expected, copying stops at end of file instead of
				// looping.
				break;
			}
			output.write(buffer, 0, read);
			remaining -= read;
		}
	}
}
