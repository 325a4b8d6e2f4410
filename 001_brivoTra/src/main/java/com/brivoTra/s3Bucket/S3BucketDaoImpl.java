/*
 * Stores files in an S3-compatible bucket and reads them back by key. Access key, secret key,
 * bucket and region are copied from EnvironmentProperties once after injection, while the endpoint
 * is read again on every call. Each call builds its own client from these settings. On save, the
 * whole input stream is read into memory, encrypted with FileCrypto, compressed, and uploaded
 * under the given file name. Reading returns the object's content as stored, so it is still
 * compressed and encrypted.
 */
package com.brivoTra.s3Bucket;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.fileUtils.FileCompressAndDecompress;
import com.brivoTra.fileUtils.FileCrypto;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class S3BucketDaoImpl implements S3BucketDao {

	private static final Logger log = LoggerFactory.getLogger(S3BucketDaoImpl.class);


	@Autowired
	private FileCompressAndDecompress fileCompressAndDecompress;
	
	@Autowired
	private EnvironmentProperties environmntProps;

	@Autowired
	private FileCrypto  fileCrypto;

	
	/**
	 * These four settings are null until Spring runs init, which happens only after the autowired
	 * fields below are set.
	 */
	String accessKey;
	String secretKey;
	String bucketName;
	String region;


	/**
	 * Runs once after injection, so environmntProps is available here; the endpoint is not cached
	 * and is fetched per call instead.
	 */
	@PostConstruct
	public void init() {


		accessKey = environmntProps.getS3AccessKey();
		secretKey = environmntProps.getS3SecretKey();
		bucketName = environmntProps.getS3BucketName();
	    region = environmntProps.getS3Region();

	}
	/**
	 * Encrypt and compress the data, then save it into the Amazon S3 bucket
	 */
	@Override
	public void saveFile(InputStream inputStream, DBObject metaData, String fileName) throws IOException {
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

		// A new client is built on every save; calls share nothing but the cached settings.
		AmazonS3 s3 = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
				.withEndpointConfiguration(
						new AwsClientBuilder.EndpointConfiguration(environmntProps.getS3Endpoint(), region))
				.build();


		byte[] compressedFile = null;
		try {
			// Encryption comes before compression, so reading an object back means decompressing
			// first and decrypting second. IOUtils.toByteArray holds the entire file in memory.
			byte[] encryptedFile = fileCrypto.encrypt(IOUtils.toByteArray(inputStream));
			compressedFile = fileCompressAndDecompress.compress(encryptedFile);
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException | IOException e) {
			log.error("An Error occurred while saving the Dbobject meta Data: {}",e.getMessage());
			// Any crypto or IO failure is rethrown as an IOException naming the file, with the
			// original as its cause, and nothing is uploaded.
			throw new IOException("Failed to encrypt or compress the file: " + fileName, e);
		}


		// A null result from compress is only logged; the method then returns without uploading
		// and without throwing.
		if (compressedFile != null) {
			InputStream compressedInputStream = new ByteArrayInputStream(compressedFile);
			// Create metadata for the file
			ObjectMetadata metadata = new ObjectMetadata();
			// Giving the exact length lets the SDK send the stream without buffering it to learn
			// its size.
			metadata.setContentLength(compressedFile.length);
			// Upload the file to S3
			s3.putObject(new PutObjectRequest(bucketName, fileName, compressedInputStream, metadata));

			compressedInputStream.close();
		} else {
			log.error("Failed to compress the file. The compressed file is null.");
		}
	}

	/**
	 * get data from Amazon S3 bucket
	 */
	@Override
	public InputStream getFileByFileName(String keyName) {
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

		AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
				.withEndpointConfiguration(
						new AwsClientBuilder.EndpointConfiguration(environmntProps.getS3Endpoint(), region))
				.build();

		// For an unknown key, getObject throws an SDK exception rather than returning null.
		S3Object s3Object = s3Client.getObject(bucketName, keyName);
		// The caller owns this stream and should close it to release the HTTP connection. For keys
		// written by saveFile, the bytes are the compressed, encrypted form.
		return s3Object.getObjectContent();
	}
}
