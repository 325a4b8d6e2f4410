/*
 * Declares the file server operations: two ways to upload a local File under a slash-separated
 * server folder path, and a download by folder and file name that returns a local File.
 */
package com.brivoTra.fileserver;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;

public interface IFileServerDaoImpl {

	void saveFile(File file, String serverfilePath) throws JSchException, SftpException, FileNotFoundException;

	void updatedSaveFile(File file, String serverfilePath) throws JSchException, SftpException, FileNotFoundException;

	File retriveFileFromServer(String filePath, String fileName);

}
