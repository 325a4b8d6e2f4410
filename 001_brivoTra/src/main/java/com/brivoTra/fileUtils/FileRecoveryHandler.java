package com.brivoTra.fileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileRecoveryHandler {

	@Autowired
	private FileCrypto fileCrypto;

	@Autowired
	private FileCompressAndDecompress fileCompressAndDecompress;

	/**
	 * This method will use Compress and Decompress class to recover the original
	 * document from archive document.
	 * 
	 * @param fileInputStream
	 * @return originalfileBytes[]
	 * @throws IOException
	 * @throws DataFormatException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] getOriginalFile(InputStream fileInputStream)
			throws IOException, DataFormatException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] uncompressed = fileCompressAndDecompress.decompress(IOUtils.toByteArray(fileInputStream));
		return fileCrypto.decrypt(uncompressed);

	}

}
