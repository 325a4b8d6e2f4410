/*
 * Pairs a file's bytes with its name in final fields, read back through Lombok getters only.
 */
package com.brivoTra.dto;

import lombok.Getter;

@Getter
public class DownloadFileResult {
    private final byte[] fileData;
    private final String fileName;

    public DownloadFileResult(byte[] fileData, String fileName) {
        this.fileData = fileData;
        this.fileName = fileName;
    }
}
