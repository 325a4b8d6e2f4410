/*
 * Maps one signing session stored in the DIGITAL_SIGN_SESSION MongoDB collection. DigitalDignRepo
 * loads and saves it, and the controller's session endpoints return it. A session can point at
 * other sessions through its sessionId list: the repository finds the session whose list contains
 * a given id, and it loads the listed sessions by _id. The controller also builds one from client
 * JSON with Spring's ObjectMapper before completing it, so the field names also set the JSON
 * shape.
 */
package com.brivoTra.digitalSign;

import com.brivoTra.models.DocumentSession;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DIGITAL_SIGN_SESSION")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DigiSignSession {
    /**
     * Public and annotated as the document key; it stays null on a new object and gets a generated
     * value on the first save.
     */
    @Id
    public ObjectId _id;

    private String digiSignId;
    private String userId;
    private List<DigitalSignFields> digitalSignFields;
    /**
     * These Boolean wrappers and the ones below stay null until set, so callers must handle null
     * as well as true and false.
     */
    private Boolean isFinished;
    private LocalDateTime startDate;
    private LocalDateTime expirationDate;
    private String createdUserId;
    private Boolean isMainSession;
    private List<DocumentSession> documentSessionList;
    /**
     * Ids of related sessions. getDigiSessionBysubSessionId matches the session whose list
     * contains a given id, and getDigiSignSubsessions loads the sessions whose _id is in such a
     * list.
     */
    private List<String> sessionId;
    private Boolean isCompleted;
    private Boolean enableOrder;
    private String ccAddress;

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public List<DocumentSession> getDocumentSessionList() {
        return documentSessionList;
    }

    public void setDocumentSessionList(List<DocumentSession> documentSessionList) {
        this.documentSessionList = documentSessionList;
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getDigiSignId() {
        return digiSignId;
    }

    public void setDigiSignId(String digiSignId) {
        this.digiSignId = digiSignId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getSessionId() {
        return sessionId;
    }

    public void setSessionId(List<String> sessionId) {
        this.sessionId = sessionId;
    }

    public Boolean getIsCompleted() {
        return isCompleted;
    }

    public void setIsCompleted(Boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public Boolean getEnableOrder() {
        return enableOrder;
    }

    public void setEnableOrder(Boolean enableOrder) {
        this.enableOrder = enableOrder;
    }

    public List<DigitalSignFields> getDigitalSignFields() {
        return digitalSignFields;
    }

    public void setDigitalSignFields(List<DigitalSignFields> digitalSignFields) {
        this.digitalSignFields = digitalSignFields;
    }

    public Boolean getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(Boolean isFinished) {
        this.isFinished = isFinished;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(String createdUserId) {
        this.createdUserId = createdUserId;
    }

    public Boolean getIsMainSession() {
        return isMainSession;
    }

    public void setIsMainSession(Boolean isMainSession) {
        this.isMainSession = isMainSession;
    }
}
