/*
 * Stand-in for the text-highlight REST service that 001_brivoTra (com.brivoTra, RestConnector
 * .getSearchTextHighLightedPdf) posts a PDF page to (highlight.url): POST a multipart form with the
 * parts "file" (a PDF) and "value" (the text to find) and get back the same PDF, as application/pdf,
 * with each place the text occurs (ignoring case, within a line) marked by a translucent yellow box
 * drawn over it with PDFBox. Without a "file" part it answers 400.
 *
 * Run: mvn -q -f stubs/highlight/pom.xml compile exec:java
 * Settings: -Dhighlight.host (default 127.0.0.1), -Dhighlight.port (default 5001; 0 takes a free one).
 * Any path answers; the project's setting names http://127.0.0.1:5001/highlight.
 * The first line printed is "HighlightHost listening on <host>:<port>", then one line a call.
 */
package stubs.highlight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HighlightHost {

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("highlight.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("highlight.port", "5001"));
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", HighlightHost::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("HighlightHost listening on " + host + ":" + server.getAddress().getPort());
		System.out.flush();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status;
		byte[] reply;
		String contentType = "text/plain; charset=utf-8";
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			byte[] pdf = parts.get("file");
			String value = parts.containsKey("value") ? new String(parts.get("value"), StandardCharsets.UTF_8) : "";
			if (!"POST".equals(ex.getRequestMethod()) || pdf == null) {
				status = 400;
				reply = "POST a multipart form with the parts file and value".getBytes(StandardCharsets.UTF_8);
			} else {
				reply = highlight(pdf, value.trim());
				status = 200;
				contentType = "application/pdf";
			}
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
		System.out.flush();
	}

	/** Marks every place the text occurs on every page; answers the PDF's bytes. */
	static byte[] highlight(byte[] pdf, String value) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			if (!value.isEmpty()) {
				for (int i = 1; i <= doc.getNumberOfPages(); i++) {
					Finder finder = new Finder(value.toLowerCase(Locale.ROOT));
					finder.setSortByPosition(true);
					finder.setStartPage(i);
					finder.setEndPage(i);
					finder.getText(doc);
					if (finder.boxes.isEmpty()) {
						continue;
					}
					PDPage page = doc.getPage(i - 1);
					PDRectangle box = page.getMediaBox();
					PDExtendedGraphicsState translucent = new PDExtendedGraphicsState();
					translucent.setNonStrokingAlphaConstant(0.4f);
					try (PDPageContentStream cs = new PDPageContentStream(doc, page,
							PDPageContentStream.AppendMode.APPEND, true, true)) {
						cs.setGraphicsStateParameters(translucent);
						cs.setNonStrokingColor(1f, 1f, 0f);
						for (float[] b : finder.boxes) {
							// text positions run from the top left; PDF space from the bottom left
							cs.addRect(box.getLowerLeftX() + b[0], box.getUpperRightY() - b[1] - b[3], b[2], b[3]);
						}
						cs.fill();
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** Collects the boxes (x, top, width, height from the top left) of each match, line by line. */
	static class Finder extends PDFTextStripper {
		final String value;
		final List<float[]> boxes = new ArrayList<>();

		Finder(String value) throws IOException {
			this.value = value;
		}

		@Override
		protected void writeString(String text, List<TextPosition> positions) throws IOException {
			StringBuilder line = new StringBuilder();
			List<TextPosition> owner = new ArrayList<>();
			for (TextPosition tp : positions) {
				String u = tp.getUnicode().toLowerCase(Locale.ROOT);
				for (int k = 0; k < u.length(); k++) {
					line.append(u.charAt(k));
					owner.add(tp);
				}
			}
			for (int at = line.indexOf(value); at >= 0; at = line.indexOf(value, at + value.length())) {
				TextPosition first = owner.get(at);
				TextPosition last = owner.get(at + value.length() - 1);
				float top = Float.MAX_VALUE;
				float bottom = 0;
				for (int k = at; k < at + value.length(); k++) {
					TextPosition tp = owner.get(k);
					top = Math.min(top, tp.getYDirAdj() - tp.getHeightDir());
					bottom = Math.max(bottom, tp.getYDirAdj());
				}
				float pad = (bottom - top) * 0.25f;
				float x = first.getXDirAdj();
				float width = last.getXDirAdj() + last.getWidthDirAdj() - x;
				boxes.add(new float[] { x, top - pad, width, bottom - top + 2 * pad });
			}
			super.writeString(text, positions);
		}
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return parts;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersFrom = start + delimiter.length + 2; // after the boundary line's CRLF
			int next = indexOf(body, delimiter, headersFrom);
			if (next < 0 || headersFrom > body.length) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersFrom);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, headersFrom, headersEnd - headersFrom, StandardCharsets.ISO_8859_1);
				int nameAt = headers.indexOf("name=\"");
				if (nameAt >= 0) {
					String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
					int from = headersEnd + 4;
					int to = next - 2; // the CRLF before the next boundary
					byte[] content = new byte[Math.max(0, to - from)];
					System.arraycopy(body, from, content, 0, content.length);
					parts.put(name, content);
				}
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
