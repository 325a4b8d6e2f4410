package com.brivoTra.models;

import com.brivoTra.configurations.EnvironmentProperties;
import com.jcabi.aspects.Async;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * This class is used to convert unsupported file extensions into supported file extensions
 */
@Component
public class MediaFilesConvertor {

    private static final Logger log = LoggerFactory.getLogger(MediaFilesConvertor.class);


    @Autowired
    private EnvironmentProperties environmentProperties;

    @Autowired
    private MongoDbFactory dbFactory;

    /**
     * This method will involve in file conversion
     * @param multipartFile: to get the uploaded multipartFile
     * @param nodeName : Based on dbCollection name file will be saved to collection dynamically.
     * @param metaData : to set the metaData from Uplaoded file.
     * @param isVideo  : to determine the conversion type either video to video conversion or audio to audio conversion
     * @return boolean  : to check the conversion is success or failure
     */
    public boolean convert(MultipartFile multipartFile, String nodeName, DBObject metaData, boolean isVideo) {
        boolean status = true;
        File workDir = null;
        File originalFile = null;
        File convertedFile = null;
        try {
            String[] command = null;
            String filename = null;
            String convertedFileName = null;
            String orgFileName = fileNameOnly(multipartFile.getOriginalFilename());
            workDir = new File(environmentProperties.getConvertionPath() + UUID.randomUUID().toString());
            if (!workDir.mkdirs()) {
                throw new IOException("Could not create conversion directory " + workDir.getName());
            }
            originalFile = new File(workDir.getPath() + File.separator + orgFileName);
            //writing bytes to file to get operations on file
            try (OutputStream os = new FileOutputStream(originalFile)) {
                os.write(multipartFile.getBytes());
            }
            //removing the original extension of the file
            if (orgFileName != null) {
                int dot = orgFileName.lastIndexOf('.');
                filename = (dot >= 0 ? orgFileName.substring(0, dot) : orgFileName) + ".";
            } else {
                filename = "";
            }
            log.info("File Name :{}", filename);
            //adding new extension to the file
            if (isVideo) {
                filename = filename + "mp4";
            } else {
                filename = filename + "mp3";
            }
            log.info("file Name After mp4 and mp3 conversion :{}", filename);
            convertedFileName = workDir.getPath() + File.separator + filename;
            convertedFile = new File(convertedFileName);
            log.info("converted file name :{}", convertedFileName);
            //run ffmpeg to convert the file to supported file format
            command = new String[] {"ffmpeg", "-y", "-i", originalFile.getPath(), convertedFileName};

            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            if (process.waitFor() != 0) { // Wait for process to complete
                throw new IOException("ffmpeg failed for " + originalFile.getName());
            }

            // Save the converted file to GridFS
            saveConvertedFile(convertedFile, nodeName, metaData);

            log.info("File converted successfully with the file name :{}", convertedFile.getName());

            // Delete the original and converted files
            boolean originalDeleted = originalFile.exists() && originalFile.delete();
            if (originalDeleted) {
                log.info("Successfully deleted originalFile: {}", originalFile.getName());
            } else {
                log.error("Failed to delete originalFile: {}", originalFile.getName());
            }

            boolean convertedDeleted = convertedFile.exists() && convertedFile.delete();
            if (convertedDeleted) {
                log.info("Successfully deleted convertedFile: {}", convertedFile.getName());
            } else {
                log.error("Failed to delete convertedFile: {}", convertedFile.getName());
            }

        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                log.error("Thread was interrupted during video and audio conversion: {}", e.getMessage(), e);
            } else {
                log.error("An error occurred while converting the video and audio files: {}", e.getMessage());
            }
            status = false;
        } finally {
            if (originalFile != null && originalFile.exists()) {
                originalFile.delete();
            }
            if (convertedFile != null && convertedFile.exists()) {
                convertedFile.delete();
            }
            if (workDir != null) {
                workDir.delete();
            }
        }
        return status;
    }

    /**
     * This method will invoke the convert function in an asynchronous mode.
     * @param multipartFile: to get the uploaded multipartFile
     * @param nodeName : Based on dbCollection name file will be saved to collection dynamically.
     * @param metaData : to set the metaData from Uplaoded file.
     * @param isVideo  : to determine the conversion type either video to video conversion or audio to audio conversion
     */
    @Async
    public void mainCallMethod(MultipartFile multipartFile, String nodeName, DBObject metaData, boolean isVideo) throws IOException {
        this.convert(multipartFile, nodeName, metaData, isVideo);
    }


    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    // Save the converted file to GridFS
    private void saveConvertedFile(File file, String nodeName, DBObject metaData) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            GridFS gridFS = new GridFS(dbFactory.getLegacyDb(), nodeName);
            GridFSInputFile gridFSInputFile = gridFS.createFile(inputStream);
            gridFSInputFile.setMetaData(metaData);
            gridFSInputFile.setChunkSize(1024000);
            gridFSInputFile.setFilename(file.getName());
            try {
                gridFSInputFile.saveChunks();
            } catch (IOException e) {
                log.error("An error occured while saving converted file {}", e.getMessage());
                throw e;
            }
            gridFSInputFile.save();
        }
    }
}
