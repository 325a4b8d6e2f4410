/*
 * Reads and writes UserNotifications documents in MongoDB through MongoOperations: it looks up
 * unread records by user name, inserts single or bulk records, and deletes by document id.
 * NotificationService calls the lookup, save and delete methods.
 */
package com.brivoTra.notifications;

import com.brivoTra.models.UserNotifications;
import com.mongodb.bulk.BulkWriteResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationDaoImpl {

	private static final Logger log = LoggerFactory.getLogger(NotificationDaoImpl.class);
	
	@Autowired
	private MongoOperations mongoOperations;
	
	public List<UserNotifications> getListofNotification(String userName) 
	{	
	   // ne(true) matches documents where isReaded is false, null or absent, so records saved
	   // without the flag still count as unread.
	   Query query = new Query(Criteria.where("isReaded").ne(true).and("userName").is(userName));
	   
	  return mongoOperations.find(query, UserNotifications.class);
	}

	public void bulksaveNotification(List<UserNotifications> userNotification) {
		
		// UNORDERED mode lets the server keep going past a failed insert instead of stopping at
		// the first error.
		BulkOperations bulkOperations = mongoOperations.bulkOps(BulkOperations.BulkMode.UNORDERED, UserNotifications.class);
        
        for (UserNotifications document : userNotification) {
        	bulkOperations.insert(document);
        }
      
        BulkWriteResult result = bulkOperations.execute();
        
        log.info("Bulk insert completed. Inserted {}  documents.", result.getInsertedCount());
		
	}

	public void saveNotification(UserNotifications userNotification)
	{
		mongoOperations.save(userNotification);
	}
	
	 public void deleteNotification(String documentId) {



        // The id is trimmed before matching, so " abc " finds "abc"; a null id throws here.
        Query query = new Query(Criteria.where("documentId").is(documentId.trim()));


        UserNotifications notification = mongoOperations.findOne(query, UserNotifications.class);

        if (notification != null) {
            System.out.println("Found document: " + notification);


            // remove uses the same query, so every document with this documentId is deleted, not
            // only the one findOne returned.
            mongoOperations.remove(query, UserNotifications.class);
            System.out.println("Deleted successfully!");
        } else {
            System.out.println("No document found with documentId: " + documentId);
        }
    }
	

}
