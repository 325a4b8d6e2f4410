package com.brivoTra.fileUtils;

import com.brivoTra.configurations.EnvironmentProperties;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class  FileCrypto {

	@Autowired
	private EnvironmentProperties environmentProperties;

	private static final String ALGO = "AES";


	/**
	 * To encrypt File.
	 * 
	 * @param data
	 * @return encryptedByte[]
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] encrypt(byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		Key key = generateKey();
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] encryptedByte = c.doFinal(data);
		return encryptedByte;
	}

	/**
	 * To decrypt File. Data that cannot be decrypted is returned unchanged.
	 * 
	 * @param encryptedData
	 * @return decryptedByte[]
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] decrypt(byte[] encryptedData)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		Key key = generateKey();
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.DECRYPT_MODE, key);
		byte[] decValue;
		try {
			decValue = c.doFinal(encryptedData);
		} catch (Exception e) {

			decValue = encryptedData;
		}
		return decValue;
	}

	/**
	 * To generate Key
	 * 
	 * @return key
	 */
	private Key generateKey() {
		byte[] keyValue = environmentProperties.getEncryptionKey().getBytes();
		Key key = new SecretKeySpec(keyValue, ALGO);
		return key;
	}

	public void setEnvironmentProperties(EnvironmentProperties environmentProperties) {
		this.environmentProperties = environmentProperties;
	}
}
