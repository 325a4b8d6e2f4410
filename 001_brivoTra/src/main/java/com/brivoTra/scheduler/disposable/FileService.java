/*
 * This puts a file back from the disposable area. It reads the file's ArchiveDetails record and
 * copies the saved owner, group and sub-group placement back onto the MainFIleData document. It
 * then clears the moved flag, saves the file, and only after that deletes the ArchiveDetails
 * record. Because the removal comes after the save, a failure before or during the save leaves the
 * archive record in place for another attempt. The same fileId is used as a plain string for the
 * archive lookup and as an ObjectId for the file lookup, so it must be a valid hex ObjectId.
 */
package com.brivoTra.scheduler.disposable;

import com.brivoTra.models.ArchiveDetails;
import com.brivoTra.models.MainFIleData;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class FileService {

    @Autowired
    private MongoOperations mongoOperations;

    private static final Logger log = LoggerFactory.getLogger(FileService.class);

    /**
     * Returns true only when both records are found and the save, log and removal all complete. A
     * missing record, an invalid id or any thrown exception yields false, and only the exception
     * message is logged.
     */
    public boolean restoreFileFromDisposable(String fileId) {
        try {

            ArchiveDetails archiveDetails = mongoOperations.findOne(
                Query.query(Criteria.where("documentId").is(fileId)), ArchiveDetails.class);

            // The archive record is checked first, so the file is not touched when its original
            // placement is unknown.
            if (archiveDetails == null) {
                log.error("No archive details found for fileId '{}'. Unable to restore original folder.", fileId);
                return false;
            }       

            MainFIleData fileData = mongoOperations.findById(new ObjectId(fileId), MainFIleData.class);

            if (fileData == null) {
                log.error("File with _id '{}' not found in MainFIleData. Restore operation aborted.", fileId);
                return false;
            }

            // These fields mirror the ones captured in
            // NotificationScheduler.moveFileToDisposableFolder before it overwrote them.
            fileData.setUserAccountName(archiveDetails.getUserAccountName());
            fileData.setUserAccountId(archiveDetails.getUserAccountId());
            fileData.setGroupName(archiveDetails.getGroupName());
            fileData.setGroupId(archiveDetails.getGroupId());
            fileData.setSubGroupName(archiveDetails.getSubGroupName());
            fileData.setSubGroupId(archiveDetails.getSubGroupId());
            fileData.setSubGroupName_1(archiveDetails.getSubGroupName_1());
            fileData.setSubGroupId_1(archiveDetails.getSubGroupId_1());
            fileData.setSubGroupName_2(archiveDetails.getSubGroupName_2());
            fileData.setSubGroupId_2(archiveDetails.getSubGroupId_2());
            fileData.setSubGroupName_3(archiveDetails.getSubGroupName_3());
            fileData.setSubGroupId_3(archiveDetails.getSubGroupId_3());
            fileData.setSubGroupName_4(archiveDetails.getSubGroupName_4());
            fileData.setSubGroupId_4(archiveDetails.getSubGroupId_4());

            fileData.setSubGroupId_1(archiveDetails.getSubGroupId_1());
            fileData.setSubGroupName_1(archiveDetails.getSubGroupName_1());

            // Clearing the flag makes the file eligible again for NotificationScheduler's move
            // check. Its upload date is unchanged, so a file 60 or more days old will be moved
            // again on that scheduler's next run.
            fileData.setIsMovedToDisposable(false);
            mongoOperations.save(fileData);

            // If the file has no metadata, this line throws after the save. The method then
            // returns false, and the ArchiveDetails record is not removed.
            log.info("File '{}' successfully restored to its original folder.", fileData.getFileMetaData().getFileName());            

            // This removes every ArchiveDetails document whose documentId matches, not just the
            // one read above.
            mongoOperations.remove(Query.query(Criteria.where("documentId").is(fileId)), ArchiveDetails.class);
            log.info("ArchiveDetails entry removed for fileId '{}'.", fileId);

            return true;
        } catch (Exception e) {
            log.error("Error restoring fileId '{}' from Disposable: {}", fileId, e.getMessage());
            return false;
        }
    }
}
