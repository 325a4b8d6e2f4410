/*
 * Uploads local files to an SFTP server and downloads files from it using JSch. The host, port,
 * credentials, remote base path and local download directory all come from EnvironmentProperties.
 * Each public method opens its own SSH session and SFTP channel, does one transfer, and
 * disconnects both in a finally block, so no connection is shared between calls. saveFile creates
 * at most two directory levels from the relative path. updatedSaveFile hands off to
 * createDirectoriesAndUploadFile, which creates every non-empty segment and checks that the local
 * file exists before uploading.
 */
package com.brivoTra.fileserver;

import com.brivoTra.configurations.EnvironmentProperties;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileServerDaoImpl implements IFileServerDaoImpl {
	private static final String PATH_SEPARATOR = "/";
	private static final Logger log = LoggerFactory.getLogger(FileServerDaoImpl.class);

	@Autowired
	private EnvironmentProperties environmentProperties;

	/**
	 * Only the first two segments of serverfilePath become the upload folder. For "a/b/c" it
	 * creates a and a/b and uploads to the remote base plus "a/b/" plus the file name, ignoring c.
	 * Each mkdir failure, including an existing directory, is logged and skipped, so the upload is
	 * still attempted. The remote base is joined to directory[0] with no separator added.
	 */
	@Override
	public void saveFile(File file, String serverfilePath) throws JSchException, SftpException {
		JSch jsch = new JSch();
		Session session = jsch.getSession(environmentProperties.getFileServerUsername(), environmentProperties.getFileServerhost(),
				environmentProperties.getFileServerPort());
		session.setPassword(environmentProperties.getFileServerPassword());

		// Disable host key checking (not recommended for production)
		session.setConfig("StrictHostKeyChecking", "no");
		// Starts as null so the finally block disconnects the channel only if it was actually
		// opened.
		ChannelSftp channelSftp = null;
		try {
			session.connect();

			// Open SFTP channel
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			// Create the directory path if it doesn't exist
			String[] directory = serverfilePath.split("/");
			String path = "";
			try {

				// path is set before mkdir, so a failed mkdir (for example, when the folder
				// already exists) still leaves the first segment as the target folder.
				path = directory[0];
				channelSftp.mkdir(environmentProperties.getFileServerRemotePath() + directory[0]);
			} catch (Exception e) {
				log.error("Error creating directory: {}", e.getMessage());
			}
			try {
				if (directory.length > 1) {
					channelSftp.mkdir(environmentProperties.getFileServerRemotePath() + directory[0] + PATH_SEPARATOR + directory[1]);
					// path is extended only after the second mkdir succeeds. If that mkdir throws,
					// for example because a/b already exists, the file is uploaded into the
					// first-level folder instead.
					path = path + PATH_SEPARATOR + directory[1];
				}
				log.info("Directory created with the path:{}", serverfilePath);
			} catch (Exception e) {
				log.error("Error creating directory: {}", e.getMessage());
			}
			// Upload the file
			channelSftp.put(file.getPath(), environmentProperties.getFileServerRemotePath() + path + PATH_SEPARATOR + file.getName());
		} finally {
			// Disconnect the SFTP channel
			if (channelSftp != null) {
				channelSftp.disconnect();
			}

			// Disconnect the SSH session
			session.disconnect();
		}
	}

	/**
	 * Downloads remote base + "/" + filePath + "/" + fileName into the local conversion directory
	 * under the same name and returns that local File. On a JSch or SFTP failure it logs and
	 * returns null, so callers must check for null. Session and channel start as null so finally
	 * disconnects only what was created.
	 */
	@Override
	public File retriveFileFromServer(String filePath, String fileName) {
		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp channel = null;
		// The conversion path is joined directly to fileName with no separator added.
		File file = new File(environmentProperties.getConvertionPath() + fileName);
		try {
			session = jsch.getSession(environmentProperties.getFileServerUsername(), environmentProperties.getFileServerhost(),
					environmentProperties.getFileServerPort());
			session.setPassword(environmentProperties.getFileServerPassword());
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			channel.get(environmentProperties.getFileServerRemotePath() + "/" + filePath + "/" + fileName, file.getPath());
		} catch (JSchException e) {
			log.error("An error happened because of the JSchException with message :{} ", e.getMessage());
			return null;
		} catch (SftpException e) {
			log.error("An error happened because of the sftpException with message :{}", e.getMessage());
			return null;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		} // return the temporary file
		return file;
	}

	/**
	 * Unlike saveFile, failures here are logged and then rethrown to the caller, while finally
	 * still closes the channel and session.
	 */
	@Override
	public void updatedSaveFile(File file, String serverfilePath) throws JSchException, SftpException, FileNotFoundException {
		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp channelSftp = null;
		try {
			// Establish SSH session
			session = jsch.getSession(environmentProperties.getFileServerUsername(), environmentProperties.getFileServerhost(),
					environmentProperties.getFileServerPort());
			session.setPassword(environmentProperties.getFileServerPassword());
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();

			// Open SFTP channel
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			// Create directory structure and upload file
			createDirectoriesAndUploadFile(file, serverfilePath, channelSftp);
		} catch (JSchException | SftpException | FileNotFoundException e) {

			log.error("Error uploading file: {}", e.getMessage());
			throw e;
		} finally {
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * Builds the remote tree one segment at a time and skips empty segments produced by leading,
	 * trailing or doubled slashes. For example, "/x//y" runs mkdir on the base, base/x and
	 * base/x/y, then uploads to base/x/y/name. Every mkdir failure is treated as an existing
	 * directory and ignored, so other errors only surface at put.
	 */
	private void createDirectoriesAndUploadFile(File file, String serverfilePath, ChannelSftp channelSftp)
			throws SftpException, FileNotFoundException {
		String[] directory = serverfilePath.split("/");
		String path = "";
		try {
			channelSftp.mkdir(environmentProperties.getFileServerRemotePath());
		} catch (SftpException e) {
			log.error("Directory already exists, ignore exception :{}", e.getMessage());
		}
		for (String dir : directory) {
			if (dir.length() > 0) {
				path = path + "/" + dir;
				try {
					channelSftp.mkdir(environmentProperties.getFileServerRemotePath() + path);
				} catch (SftpException e) {
					log.error("Directory already exists, ignore exception :{}", e.getMessage());
				}
			}
		}
		// The existence check runs after the directories are created, so a missing local file can
		// still leave new empty remote folders.
		if (!file.exists()) {
			throw new FileNotFoundException("File not found: " + file.getPath());
		}
		channelSftp.put(file.getAbsolutePath(), environmentProperties.getFileServerRemotePath() + path + "/" + file.getName());
		log.info("File uploaded successfully: {}", file.getName());
	}
}
