package com.brivoTra.models;

/**
 * The properties of one uploaded file in an upload response; the same properties as {@link FilePropertiesVo}.
 */
public class DocumentFileData extends FilePropertiesVo {
}
