/*
 * Compresses and restores whole byte arrays in memory through an 8 KB buffer, and decompress
 * reverses compress. Each call creates and ends its own Deflater or Inflater, so the bean keeps no
 * state between calls and can be shared.
 */
package com.brivoTra.fileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.springframework.stereotype.Component;

/**
 * zlib compression of the stored (encrypted) file bytes: compress on the store path after
 * FileCrypto.encrypt, decompress on the read path before FileCrypto.decrypt.
 */
@Component
public class FileCompressAndDecompress {

	private static final int BUFFER_SIZE = 8192;

	public byte[] compress(byte[] data) throws IOException {
		// BEST_COMPRESSION trades CPU time for the smallest output.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		// finish() must come before the loop; without it finished() never turns true and the loop
		// never ends.
		deflater.finish();
		// Initial capacity is half the input but at least 64, so 1000 bytes starts at 500; the
		// stream grows if the output is larger.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(data.length / 2, 64))) {
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				outputStream.write(buffer, 0, count);
			}
			return outputStream.toByteArray();
		} finally {
			// end() frees zlib's native memory and sits in finally so it runs even when a write
			// fails.
			deflater.end();
		}
	}

	public byte[] decompress(byte[] data) throws IOException, DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		// Initial capacity is twice the input plus 64, so 1000 bytes starts at 2064; larger output
		// grows the stream.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length * 2 + 64)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// No output while more input or a preset dictionary is needed means the data
				// stopped before its end marker; without this check the loop would spin forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Truncated or unsupported compressed data");
				}
				outputStream.write(buffer, 0, count);
			}
			return outputStream.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
