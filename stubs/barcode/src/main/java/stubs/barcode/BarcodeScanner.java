/*
 * Stand-in for the barcode-scanner REST service that 001_brivoTra (com.brivoTra, ReadBarCodeService)
 * posts documents to (barcode.scanner.url): POST a multipart form with the part "file" (an image, or a
 * PDF whose first page is read) and get back {"data": "<text of the barcode or QR code>"}, or
 * {"data": ""} when none is found. Reads the codes with zxing; PDF pages are rendered with PDFBox.
 *
 * Run: mvn -q -f stubs/barcode/pom.xml compile exec:java
 * Settings: -Dbarcode.host (default 127.0.0.1), -Dbarcode.port (default 5000; 0 takes a free one).
 * Any path answers; the project's setting names http://127.0.0.1:5000/barcode.
 * The first line printed is "BarcodeScanner listening on <host>:<port>".
 */
package stubs.barcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BarcodeScanner {

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("barcode.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("barcode.port", "5000"));
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", BarcodeScanner::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("BarcodeScanner listening on " + host + ":" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String text;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] file = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			if (file == null) {
				status = 400;
				text = "";
			} else {
				text = read(file);
			}
		} catch (Exception e) {
			text = "";
		}
		byte[] answer = ("{\"data\": \"" + json(text) + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The bytes of the multipart part named "file", or null. */
	static byte[] filePart(byte[] body, String contentType) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) {
				return null;
			}
			if (headers.toLowerCase().contains("name=\"file\"")) {
				byte[] part = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, part, 0, part.length);
				return part;
			}
			start = next + 2;
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The text of the first barcode or QR code in an image or on a PDF's first page; "" if none. */
	static String read(byte[] file) throws IOException {
		BufferedImage image;
		if (file.length > 4 && new String(file, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
			try (PDDocument document = PDDocument.load(file)) {
				image = new PDFRenderer(document).renderImageWithDPI(0, 200, ImageType.RGB);
			}
		} else {
			image = ImageIO.read(new ByteArrayInputStream(file));
		}
		if (image == null) {
			return "";
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
			return new MultiFormatReader().decode(bitmap, hints).getText();
		} catch (NotFoundException e) {
			return "";
		}
	}

	static String json(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
