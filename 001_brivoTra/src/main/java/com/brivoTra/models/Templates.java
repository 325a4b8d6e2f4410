package com.brivoTra.models;

import com.brivoTra.digitalSign.DigitalSignFields;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * This class is used to save the templates for particular folder of view.
 */
@Document(collection = "TEMPLATES")
public class Templates {

    @JsonIgnore
    @Id
    private ObjectId _id;
    private String templateType;
    private String templateName;
    private List<TemplateFrame> frames;
    private String filetype;
    private boolean isDeleted;
    private List<DigitalSignFields> fields;
    private String documentId;
    private Map<String, String> requestJson;
    private String storageLocation;
    private Folder selectedFolder;
    private Integer sequenceNumber;


    /**
     * @return the documentId
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * @param documentId
     *         the documentId to set
     */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * @return the _id
     */
    public ObjectId get_id() {
        return _id;
    }

    /**
     * @param _id
     *         the _id to set
     */
    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    /**
     * @return the templateType
     */
    public String getTemplateType() {
        return templateType;
    }

    /**
     * @param templateType
     *         the templateType to set
     */
    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }


    /**
     * @return the templateName
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * @param templateName
     *         the templateName to set
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * @return the frames
     */
    public List<TemplateFrame> getFrames() {
        return frames;
    }

    /**
     * @param frames
     *         the frames to set
     */
    public void setFrames(List<TemplateFrame> frames) {
        this.frames = frames;
    }

    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted
     *         the isDeleted to set
     */
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * @return the filetype
     */
    public String getFiletype() {
        return filetype;
    }

    /**
     * @param filetype
     *         the filetype to set
     */
    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    /**
     * @return the fields
     */
    public List<DigitalSignFields> getFields() {
        return fields;
    }

    /**
     * @param fields
     *         the fields to set
     */
    public void setFields(List<DigitalSignFields> fields) {
        this.fields = fields;
    }

    /**
     * @return the requestJson
     */
    public Map<String, String> getRequestJson() {
        return requestJson;
    }

    /**
     * @param requestJson
     *         the requestJson to set
     */
    public void setRequestJson(Map<String, String> requestJson) {
        this.requestJson = requestJson;
    }

    /**
     * @return the storageLocation
     */
    public String getStorageLocation() {
        return storageLocation;
    }

    /**
     * @param storageLocation
     *         the storageLocation to set
     */
    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    /**
     * @return selectedFolder
     */
    public Folder getSelectedFolder() {
        return selectedFolder;
    }

    /**
     * @param selectedFolder
     *         the selectedFolder to set
     */
    public void setSelectedFolder(Folder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
