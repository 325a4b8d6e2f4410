/*
 * Maps one sign record in the DIGITAL_SIGN collection, linking a document id to the users who sign
 * it. The repository finds a record by docId or by _id and creates one from a user list and a
 * docId. The fields are plain properties with getters and setters and no logic.
 */
package com.brivoTra.digitalSign;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DIGITAL_SIGN")
public class DigitalSign {

    @Id
    private ObjectId _id;
    private String sessionId;
    private Boolean enableOrder;
    private String identity;
    /**
     * Embedded DigitalSignUser objects, written through setUserList, which the repository's
     * createDigitalByUserListAndDocId calls.
     */
    private List<DigitalSignUser> usersList;
    /**
     * String ids kept next to usersList; nothing in this class keeps the two lists in step.
     */
    private List<String> userIdList;
    /**
     * The key that getDigiSignById and the getByDocId endpoint search on.
     */
    private String docId;
    private String digiSignId;
    private Boolean isEnveloped;

    public Boolean getIsEnveloped() {
        return isEnveloped;
    }

    public void setIsEnveloped(Boolean isEnveloped) {
        this.isEnveloped = isEnveloped;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<String> userIdList) {
        this.userIdList = userIdList;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Boolean getEnableOrder() {
        return enableOrder;
    }

    public void setEnableOrder(Boolean enableOrder) {
        this.enableOrder = enableOrder;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public List<DigitalSignUser> getUsersList() {
        return usersList;
    }

    public void setUserList(List<DigitalSignUser> usersList) {
        this.usersList = usersList;
    }

    public String getDigiSignId() {
        return digiSignId;
    }

    public void setDigiSignId(String digiSignId) {
        this.digiSignId = digiSignId;
    }
}
