/*
 * Stores a file stream under a file name and reads a stored file back by its key.
 */
package com.brivoTra.s3Bucket;

import com.mongodb.DBObject;

import java.io.IOException;
import java.io.InputStream;

public interface S3BucketDao {

	public void saveFile(InputStream fileStream, DBObject metaData, String fileName) throws IOException;
	
	public InputStream getFileByFileName(String keyName);

}
