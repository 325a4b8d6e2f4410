/*
 * On a schedule, by default 01:00 each day, this scans all file records and acts on each by its
 * age in whole calendar days since upload. At exactly 55 days it sends the file's creator a
 * warning notification. At 60 days or more, it moves any file not yet flagged as moved into the
 * disposable area. A move first copies the file's owner, group and sub-group placement into a new
 * ArchiveDetails record. It then overwrites that placement with fixed disposable account and group
 * values, clears every sub-group field and sets isMovedToDisposable, and hands both objects to the
 * DAO in one call. That flag prevents a second move, and FileService.restoreFileFromDisposable
 * clears it when it restores the file.
 */
package com.brivoTra.scheduler.disposable;

import com.brivoTra.documentlist.dao.DocumentListDaoImpl;
import com.brivoTra.models.ArchiveDetails;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.notifications.NotificationService;
import com.brivoTra.notifications.Notifications;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class NotificationScheduler {

    @Autowired
    private DocumentListDaoImpl documentListDao;

    @Autowired
    private NotificationService notificationService;

    private static Logger log = LoggerFactory.getLogger(NotificationScheduler.class);
    // runs on the cron of setting disposable.notify.cron
    @Scheduled(cron = "${disposable.notify.cron:0 0 1 * * *}")
    public void notifyDisposable() {
        log.info("Notification Scheduler Running...");

        List<MainFIleData> mainFileDataList = documentListDao.getMainFileDataList();

        for (MainFIleData fileData : mainFileDataList) {
            // A file without an upload date cannot be aged, so it is skipped with a warning
            // instead of failing the whole run.
            if (fileData == null || fileData.getFileMetaData() == null || fileData.getFileMetaData().getUploadedDate() == null) {
                log.warn("Skipping a file entry because it has null data.");
                continue;
            }

            // The upload instant becomes a calendar date in the server's default time zone, so the
            // day count depends on that zone.
            LocalDate fileDate = fileData.getFileMetaData().getUploadedDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();

            // LocalDate.until converts now to a date, so this is a plain difference of calendar
            // dates. A file uploaded late on day 0 counts 55 at any time on day 55.
            long daysSinceUpload = ChronoUnit.DAYS.between(fileDate, LocalDateTime.now());

            // The warning fires only when the count is exactly 55, so it is sent on one day only,
            // and only if the scheduler runs that day. The message's 5 days are the gap to the
            // 60-day threshold below.
            if (daysSinceUpload == 55) {
                sendNotification(fileData);
            } else if (daysSinceUpload >= 60 && !Boolean.TRUE.equals(fileData.getIsMovedToDisposable())) {
                moveFileToDisposableFolder(fileData);
            }
        }
    }

    /**
     * Builds an unread notification addressed to the creator's id and name, and passes it to
     * sendAndSaveNotification. The log line is written before that call returns.
     */
    private void sendNotification(MainFIleData fileData) {

        Notifications notification = new Notifications();
        // The id is stored in its hex string form, the same form FileService later looks up by.
        notification.setDocumentId(fileData.get_id().toHexString());
        notification.setDocumentName(fileData.getFileMetaData().getFileName());
        notification.setUserId(fileData.getCreatedById());
        notification.setUserName(fileData.getCreatedByName());
        notification.setContent("Your file '" + fileData.getFileMetaData().getFileName() + "' will be moved to the disposable folder in 5 days.");
        notification.setReaded(false);

        log.info("Notification sent for file: {} with ID: {} to user: {}",
                fileData.getFileMetaData().getFileName(), fileData.get_id(), fileData.getCreatedByName());

        notificationService.sendAndSaveNotification(notification);
    }

    /**
     * Order matters here. The placement is copied into ArchiveDetails before the file's fields are
     * overwritten; otherwise the archive would record the disposable location instead of the
     * original one.
     */
    private void moveFileToDisposableFolder(MainFIleData fileData) {

        log.info("Checking if file '{}' with ID '{}' is eligible for disposal.", fileData.getFileMetaData().getFileName(), fileData.get_id());

        if (Boolean.TRUE.equals(fileData.getIsMovedToDisposable())) {
            log.warn("File '{}' is already in the Disposable folder. Skipping move.", fileData.getFileMetaData().getFileName());
            return;
        }

        log.info("Moving file '{}' with ID '{}' to Disposable folder.", fileData.getFileMetaData().getFileName(), fileData.get_id());

        ArchiveDetails archiveDetails = new ArchiveDetails();
        archiveDetails.setDocumentId(fileData.get_id().toHexString());
        archiveDetails.setDocumentname(fileData.getFileMetaData().getFileName());
        archiveDetails.setSubGroupId(fileData.getSubGroupId());
        archiveDetails.setSubGroupName(fileData.getSubGroupName());
        // The move time is taken from the server's local clock.
        archiveDetails.setMovedDate(LocalDateTime.now());
        archiveDetails.setUserAccountName(fileData.getUserAccountName());
        archiveDetails.setUserAccountId(fileData.getUserAccountId());
        archiveDetails.setCreatedById(fileData.getCreatedById());
        archiveDetails.setCreatedByName(fileData.getCreatedByName());
        archiveDetails.setGroupName(fileData.getGroupName());
        archiveDetails.setGroupId(fileData.getGroupId());
        archiveDetails.setSubGroupName_2(fileData.getSubGroupName_2());
        archiveDetails.setSubGroupId_2(fileData.getSubGroupId_2());
        archiveDetails.setSubGroupName_3(fileData.getSubGroupName_3());
        archiveDetails.setSubGroupId_3(fileData.getSubGroupId_3());
        archiveDetails.setSubGroupName_4(fileData.getSubGroupName_4());
        archiveDetails.setSubGroupId_4(fileData.getSubGroupId_4());
        archiveDetails.setSubGroupName_1(fileData.getSubGroupName_1());
        archiveDetails.setSubGroupId_1(fileData.getSubGroupId_1());

        // These are fixed account and group values for the disposable area. FileService reads the
        // original values back from ArchiveDetails.
        fileData.setUserAccountName("Dispose");
        fileData.setUserAccountId("67b47c2ede76515568e9d833");
        fileData.setGroupName("Disposable");
        fileData.setGroupId("67b56750f453a28c33072f8a");
        // Every sub-group level, including the unnumbered one, is set to null, so no part of the
        // original placement remains on the file itself.
        fileData.setSubGroupName_2(null);
        fileData.setSubGroupId_2(null);
        fileData.setSubGroupName_3(null);
        fileData.setSubGroupId_3(null);
        fileData.setSubGroupName_4(null);
        fileData.setSubGroupId_4(null);

        fileData.setSubGroupId_1(null);
        fileData.setSubGroupId(null);
        fileData.setSubGroupName(null);

        fileData.setSubGroupName_1(null);
        fileData.setIsMovedToDisposable(true);

        // The result only chooses which log line is written. Nothing is retried or rolled back in
        // this method.
        boolean updated = documentListDao.moveFileToDisposable(fileData, archiveDetails);

        if (updated) {
            log.info("File '{}' successfully moved to Disposable folder.", fileData.getFileMetaData().getFileName());
        } else {
            log.error("Failed to move file '{}' to Disposable folder.", fileData.getFileMetaData().getFileName());
        }
    }

    /**
     * This sets only the moved flag and saves the record. It creates no ArchiveDetails and leaves
     * the placement unchanged, so FileService.restoreFileFromDisposable would return false for
     * such a file. Save errors are logged and swallowed.
     */
    public void moveFile(MainFIleData fileData) {
        if (fileData == null) {
            log.warn("Skipping file move: fileData is null.");
            return;
        }
        fileData.setIsMovedToDisposable(true);
        try {
            documentListDao.save(fileData);
            log.info("File {} moved to disposable folder successfully.", fileData.getDocumentUniqueReference());
        } catch (Exception e) {
            log.error("Error moving file {} to disposable folder: {}", fileData.getDocumentUniqueReference(), e.getMessage());
        }
    }
}
