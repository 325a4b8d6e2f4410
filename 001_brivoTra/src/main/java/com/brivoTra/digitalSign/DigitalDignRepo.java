/*
 * Wraps Spring's MongoOperations with the queries the digital-sign service needs for signs, signer
 * users, field positions and sessions. Each save method persists the given object and returns the
 * same instance, so the caller can see an _id generated on insert. Lookups return either one
 * document or null, or a list that is empty when nothing matches. They match on _id, docId,
 * digiSignId, createdUserId or a sessionId array.
 */
package com.brivoTra.digitalSign;

import com.brivoTra.models.DocumentSession;
import com.brivoTra.models.MainFIleData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class DigitalDignRepo {

    private static final Logger log = LoggerFactory.getLogger(DigitalDignRepo.class);

    @Autowired
    private MongoOperations mongoOperations;

    /**
     * save inserts when _id is null and otherwise replaces the document with the same _id, and it
     * fills any generated _id into the object.
     */
    public DigitalSign saveDigitalSign(DigitalSign digitalSign) {
        mongoOperations.save(digitalSign);
        return digitalSign;
    }

    public DigitalSignUser saveUser(DigitalSignUser user) {
        mongoOperations.save(user);
        return user;
    }

    public DocumentSession getDocIdById(String id) {
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.findOne(query,DocumentSession.class);
    }

    /**
     * Matches the docId field, not _id, and returns only the first match if several signs share a
     * document.
     */
    public DigitalSign getDigiSignById(String id) {
        Query query = new Query(Criteria.where("docId").is(id));
        return mongoOperations.findOne(query,DigitalSign.class);
    }

    public DigitalSign getDigiSignBySessionId(String id) {
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.findOne(query,DigitalSign.class);
    }

    public List<DigitalSignUser> getUserById(String id) {
        Query query = new Query(Criteria.where("createdUserId").is(id));
        return mongoOperations.find(query,DigitalSignUser.class);
    }

    public DigitalSignUser getUsersById(String id) {
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.findOne(query,DigitalSignUser.class);
    }

    /**
     * Unlike the other _id lookups, this one rejects a null or empty id before querying: it logs
     * the id and returns null.
     */
    public DigitalSign getSignById(String id) {
        if (id == null || id.isEmpty()) {
            log.info("Invalid ID provided: {}", id);
            return null;
        }
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.findOne(query,DigitalSign.class);
    }

    public DigitalSignFields getPositoinById(String id) {
        // is(false) skips documents whose isDeleted is true and also documents that lack the
        // field.
        Query query = new Query(Criteria.where("_id").is(id).and("isDeleted").is(false));
        return mongoOperations.findOne(query,DigitalSignFields.class);
    }

    public DigitalSignFields saveDigitalSignPosition(DigitalSignFields digitalSign) {
        mongoOperations.save(digitalSign);
        return digitalSign;
    }

    public List<DigitalSignFields> getPositionBySessId(String digiSignId) {
        Query query = new Query(Criteria.where("digiSignId").is(digiSignId));
        return mongoOperations.find(query,DigitalSignFields.class);
    }

    public List<DigitalSignFields> getPositionByIds(String sessionId, String userId) {
        // The dotted path matches field entries whose embedded digiSignUsrId has a userid equal to
        // the given user.
        Query query = new Query(Criteria.where("digiSignId").is(sessionId).and("digiSignUsrId.userid").is(userId));
        return mongoOperations.find(query,DigitalSignFields.class);
    }

    public DigiSignSession saveDigitalSignSession(DigiSignSession digiSignSession) {
        mongoOperations.save(digiSignSession);
        return digiSignSession;
    }

    public DigiSignSession getDigiSignSessionById(String id) {
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.findOne(query,DigiSignSession.class);
    }

    public List<DigiSignSession> getDigiSession(String id) {
        Query query = new Query(Criteria.where("digiSignId").is(id));
        return mongoOperations.find(query,DigiSignSession.class);
    }

    /**
     * Reads MainFIleData, not a session, by _id; since _id is unique, the list holds at most one
     * entry.
     */
    public List<MainFIleData> getSignSession(String id) {
        Query query = new Query(Criteria.where("_id").is(id));
        return mongoOperations.find(query,MainFIleData.class);
    }

    public DigiSignSession getDigiSessionBysubSessionId(String id) {
        // With one value, in() matches a session whose sessionId array contains that id, so this
        // finds the session that lists a given sub-session; findOne returns only the first if
        // several do.
        Query query = new Query(Criteria.where("sessionId").in(id));
        return mongoOperations.findOne(query,DigiSignSession.class);
    }

    public List<DigiSignSession> getDigiSignSubsessions(List<String> ids) {
        // An empty ids list matches nothing and gives an empty list.
        Query query = new Query(Criteria.where("_id").in(ids));
        return mongoOperations.find(query,DigiSignSession.class);
    }

    /**
     * The first save creates the document and generates the _id that userid needs. The second save
     * then rewrites the same document with userid set to that id's hex string. Setting userid
     * before the first save would dereference a null _id.
     */
    public DigitalSignUser createDigitalSignUserByUserNameAndEmail(String userName, String signInEmail) {
        DigitalSignUser digitalSignUser = new DigitalSignUser();
        digitalSignUser.setName(userName);
        digitalSignUser.setEmail(signInEmail);
        mongoOperations.save(digitalSignUser);
        digitalSignUser.setUserid(digitalSignUser.get_id().toString());
        mongoOperations.save(digitalSignUser);
        return digitalSignUser;
    }

    public DigitalSign createDigitalByUserListAndDocId(List<DigitalSignUser> digitalSignUsers, String docId) {
        DigitalSign digitalSign = new DigitalSign();
        digitalSign.setUserList(digitalSignUsers);
        digitalSign.setDocId(docId);
        mongoOperations.save(digitalSign);
        return digitalSign;
    }
}
