/*
 * Reads and writes sharing records in MongoDB through MongoOperations: Sharing documents,
 * SharingSession documents, and the MainFIleData document a share points at. Lookups choose which
 * fields to query by which ids are filled in, and they treat null and empty strings alike. The
 * finders skip records flagged as deleted. Single-result finders return null when nothing matches,
 * while getSharingByFolderId returns a list instead.
 */
package com.brivoTra.fileShare;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.brivoTra.fileShare.entity.Sharing;
import com.brivoTra.fileShare.entity.SharingSession;
import com.brivoTra.models.MainFIleData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class ShareServiceDaoImpl {

    @Autowired
    public MongoOperations mongoOperations;

    /**
     * save inserts the document, or replaces a stored document with the same id. The instance
     * passed in is the one returned.
     */
    public Sharing saveSharing(Sharing sharing) {
        mongoOperations.save(sharing);
        return sharing;
    }


    public List<Sharing> getSharingByFolderId(String fileId, String folderId) {

        // When both ids are null or empty, this returns an empty list without running a query.
        if (fileId == null || fileId.isEmpty()) {
            if (folderId == null || folderId.isEmpty()) {
                return Collections.emptyList(); // Return empty list if both are null or empty
            }
        }

        Query query = new Query();

        Criteria criteria = new Criteria();

        // A non-empty fileId takes precedence and folderId is ignored. Otherwise folderId is
        // matched against the folder field and all six sub-folder fields, so a share made at any
        // depth is found. For example, fileId "" with folderId F1 finds a share whose subFolderId3
        // is F1.
        if(fileId != null && !fileId.isEmpty()) {
        	criteria = where("fileId").is(fileId)
        			.and("isDeleted").ne(true);
        } else {
        	criteria = new Criteria().orOperator(
        			where("folderId").is(folderId),
        			where("subFolderId").is(folderId),
        			where("subFolderId1").is(folderId),
        			where("subFolderId2").is(folderId),
        			where("subFolderId3").is(folderId),
        			where("subFolderId4").is(folderId),
        			where("subFolderId5").is(folderId)
        			).and("isDeleted").ne(true);
        }

        
        query.addCriteria(criteria);

        return mongoOperations.find(query, Sharing.class);
    }


    public SharingSession saveSharingSession(SharingSession sharing) {
        mongoOperations.save(sharing);
        return sharing;
    }
  

    public SharingSession getSharingSessionById(String id) {
        // findOne returns null when no session has this _id.
        Query query = new Query(where("_id").is(id));
        return mongoOperations.findOne(query, SharingSession.class);
    }

 
    public SharingSession getSharingSessionByOtherIds(String id) {
        Query query = new Query();
        // The one id is matched against the file, folder and six sub-group fields together. No
        // sort is set, so if several live sessions match, which one is returned is not fixed.
        Criteria criteria = new Criteria().orOperator(
        		where("fileId").is(id),
                where("folderId").is(id),
                where("subGroupId").is(id),
                where("subGroupId1").is(id),
                where("subGroupId2").is(id),
                where("subGroupId3").is(id),
                where("subGroupId4").is(id),
                where("subGroupId5").is(id)
        ).and("isDeleted").ne(true);

        query.addCriteria(criteria);

        return mongoOperations.findOne(query, SharingSession.class);
    }


    public SharingSession getSharingSessionByIds(Sharing shareData) {
    	// All collected criteria are joined with AND, so every folder level that is filled in must
    	// match on the same session.
    	List<Criteria> criteriaList = new ArrayList<>();

        // A non-empty fileId excludes every folder criterion; otherwise each non-empty folder id
        // adds its own criterion. For example, fileId null, folderId A and subFolderId B give
        // folderId=A AND subFolderId=B.
        if (shareData.getFileId() != null && !shareData.getFileId().isEmpty()) {
        	criteriaList.add(where("fileId").is(shareData.getFileId()));
        } else {
            if (shareData.getFolderId() != null && !shareData.getFolderId().isEmpty()) {
            	criteriaList.add(where("folderId").is(shareData.getFolderId()));
            }
            if (shareData.getSubFolderId() != null && !shareData.getSubFolderId().isEmpty()) {
            	criteriaList.add(where("subFolderId").is(shareData.getSubFolderId()));
            }
            if (shareData.getSubFolderId1() != null && !shareData.getSubFolderId1().isEmpty()) {
            	criteriaList.add(where("subFolderId1").is(shareData.getSubFolderId1()));
            }
            if (shareData.getSubFolderId2() != null && !shareData.getSubFolderId2().isEmpty()) {
            	criteriaList.add(where("subFolderId2").is(shareData.getSubFolderId2()));
            }
            if (shareData.getSubFolderId3() != null && !shareData.getSubFolderId3().isEmpty()) {
            	criteriaList.add(where("subFolderId3").is(shareData.getSubFolderId3()));
            }
            if (shareData.getSubFolderId4() != null && !shareData.getSubFolderId4().isEmpty()) {
            	criteriaList.add(where("subFolderId4").is(shareData.getSubFolderId4()));
            }
            if (shareData.getSubFolderId5() != null && !shareData.getSubFolderId5().isEmpty()) {
            	criteriaList.add(where("subFolderId5").is(shareData.getSubFolderId5()));
            }

        }

        if (shareData.getUsers() != null && !shareData.getUsers().isEmpty()) {
        	// When the share lists any users, the query also requires userList.user to equal
        	// shareData.getUser().
        	criteriaList.add(where("userList.user").is(shareData.getUser()));
        }

        // Unlike the ne(true) filters elsewhere in this class, is(false) requires the field to be
        // present and false, so a session without isDeleted is not found. This criterion also
        // guarantees that andOperator always receives at least one criterion.
        criteriaList.add(where("isDeleted").is(false));

        // Constructing the query with all criteria
        Query query = new Query(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
        return mongoOperations.findOne(query, SharingSession.class);
    }


    public void updateSharingSession(SharingSession session) {
        // updateFirst changes at most one document and never inserts, so an unknown _id updates
        // nothing. Fields not set below keep their stored values.
        Query query = new Query(where("_id").is(session.get_id()));
        Update update = new Update();
        update.set("expirationDate", session.getExpirationDate());
        // The session's user list is written to the stored field named users.
        update.set("users", session.getUserList());
        update.set("password", session.getPassword());
        update.set("fileId", session.getFileId());
        update.set("folderId", session.getFolderId());
        mongoOperations.updateFirst(query, update, SharingSession.class);
    }


    public MainFIleData getMainFileData(String fileId) {
    	// Returns null when the file is absent or marked as deleted.
    	Query query = new Query(where("_id").is(fileId)
    			.and("isDeleted").ne(true));
        return mongoOperations.findOne(query, MainFIleData.class);
    }


    public MainFIleData getMainFileDataByIds(Sharing shareData) {
        Criteria criteria = new Criteria();

        // Only the first non-empty id is used, in the order folder, sub-folder, then sub-folders
        // one to five. These map onto MainFIleData's groupId, subGroupId and subGroupId_1 to
        // subGroupId_5. For example, folderId null, subFolderId empty and subFolderId2 X give the
        // query subGroupId_2 = X. fileId is not consulted.
        if (shareData.getFolderId() != null && !shareData.getFolderId().isEmpty()) {
        	criteria = where("groupId").is(shareData.getFolderId());
        } else if (shareData.getSubFolderId() != null && !shareData.getSubFolderId().isEmpty()) {
        	criteria = where("subGroupId").is(shareData.getSubFolderId());
        } else if (shareData.getSubFolderId1() != null && !shareData.getSubFolderId1().isEmpty()) {
        	criteria = where("subGroupId_1").is(shareData.getSubFolderId1());
        } else if (shareData.getSubFolderId2() != null && !shareData.getSubFolderId2().isEmpty()) {
        	criteria = where("subGroupId_2").is(shareData.getSubFolderId2());
        } else if (shareData.getSubFolderId3() != null && !shareData.getSubFolderId3().isEmpty()) {
        	criteria = where("subGroupId_3").is(shareData.getSubFolderId3());
        } else if (shareData.getSubFolderId4() != null && !shareData.getSubFolderId4().isEmpty()) {
        	criteria = where("subGroupId_4").is(shareData.getSubFolderId4());
        } else if (shareData.getSubFolderId5() != null && !shareData.getSubFolderId5().isEmpty()) {
        	criteria = where("subGroupId_5").is(shareData.getSubFolderId5());
        } else {
            return null; // Return null if all are null or empty
        }

        criteria = criteria.and("isDeleted").ne(true);

        Query query = new Query(criteria);
        // This returns a single file from the folder, and because no sort is set, which file comes
        // back when many match is not fixed.
        return mongoOperations.findOne(query, MainFIleData.class);
    }

    /**
     * Uses the same precedence, field mapping and null result as getMainFileDataByIds, but reads
     * the ids from a SharingSession instead of a Sharing.
     */
    public MainFIleData getMainFileDataById(SharingSession shareData) {
        Criteria criteria = new Criteria();

        if (shareData.getFolderId() != null && !shareData.getFolderId().isEmpty()) {
        	criteria = where("groupId").is(shareData.getFolderId());
        } else if (shareData.getSubFolderId() != null && !shareData.getSubFolderId().isEmpty()) {
        	criteria = where("subGroupId").is(shareData.getSubFolderId());
        } else if (shareData.getSubFolderId1() != null && !shareData.getSubFolderId1().isEmpty()) {
        	criteria = where("subGroupId_1").is(shareData.getSubFolderId1());
        } else if (shareData.getSubFolderId2() != null && !shareData.getSubFolderId2().isEmpty()) {
        	criteria = where("subGroupId_2").is(shareData.getSubFolderId2());
        } else if (shareData.getSubFolderId3() != null && !shareData.getSubFolderId3().isEmpty()) {
        	criteria = where("subGroupId_3").is(shareData.getSubFolderId3());
        } else if (shareData.getSubFolderId4() != null && !shareData.getSubFolderId4().isEmpty()) {
        	criteria = where("subGroupId_4").is(shareData.getSubFolderId4());
        } else if (shareData.getSubFolderId5() != null && !shareData.getSubFolderId5().isEmpty()) {
        	criteria = where("subGroupId_5").is(shareData.getSubFolderId5());
        } else {
            return null; // Return null if all are null or empty
        }

        criteria = criteria.and("isDeleted").ne(true);

        Query query = new Query(criteria);
        return mongoOperations.findOne(query, MainFIleData.class);
    }

}
