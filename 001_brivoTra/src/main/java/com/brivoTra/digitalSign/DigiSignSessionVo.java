/*
 * Carries the session fields a client posts to the sendSessionMail endpoint. That endpoint passes
 * it through the service's DigiSignSessionAdaptor to get a DigiSignSession before mailing. It has
 * no mapping annotations, and it has no sub-session list, document list, completion, ordering or
 * cc fields, so those values cannot arrive through this type.
 */
package com.brivoTra.digitalSign;

import java.time.LocalDateTime;
import java.util.List;

import org.bson.types.ObjectId;

public class DigiSignSessionVo {
    public ObjectId _id;

    private String digiSignId;
    private String userId;
    /**
     * Position entries of type DigitalSignFields, the same type that the repository also stores on
     * its own and looks up by digiSignId.
     */
    private List<DigitalSignFields> digitalSignFields;
    private Boolean isFinished;
    private LocalDateTime startDate;
    private LocalDateTime expirationDate;
    private String createdUserId;
    private Boolean isMainSession;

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
