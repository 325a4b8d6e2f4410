/*
 * Creates or extends a sharing session for a file or folder, stores one Sharing record per
 * recipient, emails each new recipient a link, and later resolves a session back to the owning
 * file's account and group details. saveSharing asks the DAO for a session matching the share's
 * ids. If there is none, processSharing builds a new session; otherwise updateExistingSession
 * merges users and resets the expiry. Either way the session id is appended to the configured
 * share URL. Records are then saved, and unless the call is a copy, sendSessionEmails builds HTML
 * with prepareMailContent and sends one message per recipient. getSession and getApplication each
 * try one DAO lookup and fall back to another.
 */
package com.brivoTra.fileShare;

import com.brivoTra.auth.IAuthservice;
import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.emailUtil.SendEmail;
import com.brivoTra.fileShare.entity.Sharing;
import com.brivoTra.fileShare.entity.SharingSession;
import com.brivoTra.fileShare.entity.filterResponse;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.MainFIleData;
import com.brivoTra.models.Users;
import com.brivoTra.userManager.IUserMangerDao;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class ShareServiceImpl implements ShareService {
    private static final Logger log = LoggerFactory.getLogger(ShareServiceImpl.class);
    @Autowired
    private ShareServiceDaoImpl daoImpl;
    @Autowired
    private SendEmail emailService;
    @Autowired
    private IUserMangerDao UserMangerDao;
    @Autowired
    private IAuthservice iAuthservice;
    @Autowired
    private EnvironmentProperties environmentProperties;

    /**
     * Markup fragments reused by prepareMailContent; the leading spaces only indent the generated
     * HTML source and do not change how it renders.
     */
    private static final String HTML_OPEN = "<html>";
    private static final String HTML_CLOSE = "</html>";
    private static final String BODY_OPEN = "<body>";
    private static final String BODY_CLOSE = "</body>";
    private static final String TR_OPEN = "  <tr>";
    private static final String TR_CLOSE = "        </tr>";
    private static final String TD_OPEN_TAG = "          <td>";
    private static final String TD_CLOSE = "          </td>";

    @Override
    public Sharing saveSharing(Sharing shareData, Boolean isCopy) {

        SharingSession existingSession = daoImpl.getSharingSessionByIds(shareData);

        String sessionId;
        // The session is resolved first so every record below carries the same session id, whether
        // the session is new or reused.
        if (existingSession == null) {
            sessionId = processSharing(shareData);
        } else {
            sessionId = updateExistingSession(existingSession, shareData);
        }

        Sharing savedSharing = null;
        // The id is concatenated directly, so the configured share URL must already end with
        // whatever separator the link needs.
        String sessionUrl = environmentProperties.getShareUrl() + sessionId;

        // A share with no recipients still gets one record with no user or permission, so the
        // session id is stored against the shared item and the link can be used on its own.
        if (shareData.getUsers().isEmpty()) {
            Sharing sharingRecord = new Sharing();
            sharingRecord.setPassword(shareData.getPassword());
            sharingRecord.setSessionDate(shareData.getSessionDate());
            sharingRecord.setDescription(shareData.getDescription());
            sharingRecord.setFolderId(shareData.getFolderId());
            sharingRecord.setSubFolderId(shareData.getSubFolderId());
            sharingRecord.setSubFolderId1(shareData.getSubFolderId1());
            sharingRecord.setSubFolderId2(shareData.getSubFolderId2());
            sharingRecord.setSubFolderId3(shareData.getSubFolderId3());
            sharingRecord.setSubFolderId4(shareData.getSubFolderId4());
            sharingRecord.setSubFolderId5(shareData.getSubFolderId5());
            sharingRecord.setFileId(shareData.getFileId());
            sharingRecord.setSessionId(sessionId);
            sharingRecord.setIsDeleted(false);
            savedSharing = daoImpl.saveSharing(sharingRecord);
        }

        // One record per recipient; each copies the same password, description, expiry and
        // folder/file ids, and differs only in user and permission.
        for (Map<String, String> userMap : shareData.getUsers()) {
            Sharing sharingRecord = new Sharing();
            sharingRecord.setUser(userMap.get("user"));
            sharingRecord.setPermission(Integer.parseInt(userMap.get("permission")));
            sharingRecord.setPassword(shareData.getPassword());
            sharingRecord.setSessionDate(shareData.getSessionDate());
            sharingRecord.setDescription(shareData.getDescription());
            sharingRecord.setFolderId(shareData.getFolderId());
            sharingRecord.setSubFolderId(shareData.getSubFolderId());
            sharingRecord.setSubFolderId1(shareData.getSubFolderId1());
            sharingRecord.setSubFolderId2(shareData.getSubFolderId2());
            sharingRecord.setSubFolderId3(shareData.getSubFolderId3());
            sharingRecord.setSubFolderId4(shareData.getSubFolderId4());
            sharingRecord.setSubFolderId5(shareData.getSubFolderId5());
            sharingRecord.setFileId(shareData.getFileId());
            sharingRecord.setSessionId(sessionId);
            sharingRecord.setIsDeleted(false);

            savedSharing = daoImpl.saveSharing(sharingRecord);
        }
        // Emails go out only when isCopy is exactly FALSE, so a null isCopy also skips them; the
        // user check means a recipient-less share never triggers mail.
        if (Boolean.FALSE.equals(isCopy) && savedSharing != null && savedSharing.getUser() != null) {
            sendSessionEmails(shareData, sessionUrl);
        }
        return savedSharing;
    }

    /**
     * Resets the expiry to the requested date, or to two days from now, so re-sharing always
     * extends or shortens the session rather than keeping the old date.
     */
    private String updateExistingSession(SharingSession existingSession, Sharing shareData) {
        if (shareData.getSessionDate() != null) {
            existingSession.setExpirationDate(shareData.getSessionDate());
        } else {
            existingSession.setExpirationDate(LocalDateTime.now().plusDays(2));
        }

        // Builds a user-to-permission map from the stored list; if the stored list holds the same
        // user twice, the later entry wins. Collectors.toMap throws NullPointerException if a
        // stored permission is null.
        Map<String, String> existingUsers = existingSession.getUserList() != null ?
                existingSession.getUserList().stream()
                        .collect(Collectors.toMap(
                                user -> user.get("user"),
                                user -> user.get("permission"),
                                (oldValue, newValue) -> newValue
                        )) : new HashMap<>();

        // Incoming users override stored ones. For example, stored {a:1, b:2} plus incoming {b:3,
        // c:1} gives {a:1, b:3, c:1}.
        if (shareData.getUsers() != null) {
            for (Map<String, String> userMap : shareData.getUsers()) {
                existingUsers.put(userMap.get("user"), userMap.get("permission"));
            }
        }

        // The rebuilt list follows HashMap iteration order, not the order users were added, and
        // each entry keeps only the user and permission keys.
        List<Map<String, String>> updatedUserList = existingUsers.entrySet().stream()
                .map(entry -> {
                    Map<String, String> userEntry = new HashMap<>();
                    userEntry.put("user", entry.getKey());
                    userEntry.put("permission", entry.getValue());
                    return userEntry;
                })
                .collect(Collectors.toList());

        existingSession.setUserList(updatedUserList);

        // A null or empty password leaves the stored one unchanged, so re-sharing without a
        // password does not clear it.
        if (shareData.getPassword() != null && !shareData.getPassword().isEmpty()) {
            existingSession.setPassword(shareData.getPassword());
        }

        daoImpl.updateSharingSession(existingSession);
        // Returns the existing id, so the share link stays the same across updates.
        return String.valueOf(existingSession.get_id());
    }

    @Override
    public String processSharing(Sharing sharing) {

        SharingSession session = new SharingSession();
        session.setFileId(sharing.getFileId());
        session.setFolderId(sharing.getFolderId());
        session.setSubFolderId(sharing.getSubFolderId());
        session.setSubFolderId1(sharing.getSubFolderId1());
        session.setSubFolderId2(sharing.getSubFolderId2());
        session.setSubFolderId3(sharing.getSubFolderId3());
        session.setSubFolderId4(sharing.getSubFolderId4());
        session.setSubFolderId5(sharing.getSubFolderId5());

        List<Map<String, String>> userList = new ArrayList<>();
        for (Map<String, String> userMap : sharing.getUsers()) {
            Map<String, String> userEntry = new HashMap<>();
            userEntry.put("user", userMap.get("user"));
            userEntry.put("permission", userMap.get("permission"));
            userList.add(userEntry);
        }
        session.setUserList(userList);

        session.setPassword(sharing.getPassword());

        session.setStartDate(LocalDateTime.now());

        // The default expiry is derived from the start date just set. For example, a start at
        // 10:00 on one day expires at 10:00 two days later.
        session.setExpirationDate(sharing.getSessionDate() == null ?
                session.getStartDate().plusDays(2) :
                sharing.getSessionDate());

        session.setDeleted(false);

        SharingSession savedSession = daoImpl.saveSharingSession(session);
        return String.valueOf(savedSession.get_id());
    }

    @Override
    public List<Map<String, String>> getUserList(String fileId, String folderId) {
        List<Sharing> combinedSharing = new ArrayList<>();
        if (fileId != null || folderId != null) {
            combinedSharing = daoImpl.getSharingByFolderId(fileId, folderId);
        }
        if (combinedSharing.isEmpty()) {
            log.info("No shared users found for the given fileId/folderId.");
        }
        List<Map<String, String>> userList = new ArrayList<>();
        for (Sharing sharing : combinedSharing) {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("user", sharing.getUser());
            userMap.put("permission", String.valueOf(sharing.getPermission()));
            userList.add(userMap);
        }
        return userList;
    }


    /**
     * Mails only the users in this request, not users merged from an earlier session, so existing
     * recipients are not notified again.
     */
    private void sendSessionEmails(Sharing sharing, String sessionUrl) {
        MainFIleData data = daoImpl.getMainFileData(sharing.getFileId());
        // If no file matches the file id, the share's folder ids are used instead; with no match
        // at all, the file name in the mail is empty.
        if(data==null){
            data = daoImpl.getMainFileDataByIds(sharing);
        }
        String fileName = (data != null && data.getFileMetaData() != null && data.getFileMetaData().getFileName() != null)
                ? data.getFileMetaData().getFileName() : "";
        for (Map<String, String> userMap : sharing.getUsers()) {
            String email = userMap.get("user");
            String subject = "Session Details for Shared File";

            // The sender is looked up again on every pass through the loop. Its username is shown
            // in the mail, while the From address comes from the logged-in user.
            Users sendUser = UserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());

            String content = prepareMailContent(fileName, sessionUrl,sendUser.getUsername(),sharing.getDescription());

            String fromEmail = iAuthservice.getLoggedInUser().getEmail();
            // A failed send is logged and the loop moves on, so one bad address does not stop the
            // remaining mails. Failures in the lookups above are not caught here.
            try {
                emailService.sendMailWithoutAttachment(fromEmail, email, subject, content);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * The fileId parameter receives the file name from sendSessionEmails, and digiSignUrl receives
     * the session URL. The layout is an outer full-width table holding a 650px card with these
     * rows: logo header, message with the Open button, optional note with sharer line, and footer.
     * The user name and file name are HTML-escaped before insertion.
     */
    private String prepareMailContent(String fileId, String digiSignUrl,String userName,String description) {
        String officeLogo = "https://drive.google.com/uc?export=download&id=LOGO_FILE_ID";

        StringBuilder body = new StringBuilder();

        body.append(HTML_OPEN);
        body.append(BODY_OPEN);
        body.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" style=\"background-color: #f0f4f8; font-family: 'Helvetica Neue', Arial, sans-serif; padding: 20px;\">")
                .append(TR_OPEN)
                .append(TD_OPEN_TAG)
                .append("<table width=\"650\" cellspacing=\"0\" cellpadding=\"0\" style=\"margin: auto; background-color: #ffffff; border-radius: 10px; box-shadow: 0 4px 12px rgba(0,0,0,0.1);\">")
                .append("<tr style=\"background-color: #2a9d8f; text-align: center; border-top-left-radius: 10px; border-top-right-radius: 10px;\">")
                .append("<td style=\"padding: 30px;\">")
                .append("<img src=\"").append(officeLogo).append("\"  alt=\"Office Logo\" style=\"width: 180px; height: 40px;\">")
                .append("</td>")
                .append(TR_CLOSE)
                .append("<tr>")
                .append("<td style=\"padding: 30px; text-align: center;\">")
                .append("<h2 style=\"color: #264653; font-weight: 600; font-size: 24px;\">" + HtmlUtils.htmlEscape(userName) + " has shared a document with you.</h2>")
                .append("<p style=\"font-size: 16px; color: #6b7280;\">The document titled <strong style=\"color: #2a9d8f;\">" + HtmlUtils.htmlEscape(fileId) + "</strong> requires your attention.</p>")
                .append("<a href=\"" + digiSignUrl + "\" style=\"display: inline-block; background-color: #e76f51; color: #ffffff; padding: 15px 30px; font-size: 16px; text-decoration: none; border-radius: 30px; margin: 30px 0;\">Open</a>")
                .append("</td>")
                .append(TR_CLOSE)
                .append("<tr style=\"background-color: #f0f4f8;\">")
                .append("<td style=\"padding: 20px 30px; text-align: center;\">");
        if (description != null) {
            // The message is free text from the sharing user, so it is escaped before going into the HTML
            body.append("<p style=\"font-size: 14px; color: #6b7280;\"> <strong style=\"color: #264653;\">" + HtmlUtils.htmlEscape(userName) + "</strong> shared with message - " + HtmlUtils.htmlEscape(description) + "</p>");
        }

        // The sharer line is added whether or not a description was given.
        body.append("<p style=\"font-size: 14px; color: #6b7280;\">Document shared by: <strong style=\"color: #264653;\">" + HtmlUtils.htmlEscape(userName) + "</strong></p>")
                .append("</td>")
                .append(TR_CLOSE)
                .append("<tr style=\"background-color: #2a9d8f; text-align: center;\">")
                .append("<td style=\"padding: 20px; border-bottom-left-radius: 10px; border-bottom-right-radius: 10px;\">")
                .append("<p style=\"color: #ffffff; font-size: 14px;\">Thank you for using <strong>DMS</strong>. Secure. Reliable. Efficient.</p>")
                .append("</td>")
                .append(TR_CLOSE)
                .append("</table>")
                .append(TD_CLOSE)
                .append(TR_CLOSE)
                .append("</table>")
                .append(BODY_CLOSE)
                .append(HTML_CLOSE);

        return body.toString();
    }

    @Override
    public SharingSession getSession(String id) {
        SharingSession session = daoImpl.getSharingSessionById(id);
        if(session == null){
             session = daoImpl.getSharingSessionByOtherIds(id);
        }
        return session;
    }

    @Override
    public filterResponse getApplication(SharingSession session) {
        Boolean folderShare = false;
        MainFIleData data = daoImpl.getMainFileData(session.getFileId());
        if(data==null){
            data = daoImpl.getMainFileDataById(session);
            folderShare=true;
        }
        // With no matching data, an empty response is returned rather than null, so callers always
        // get an object.
        if (data == null) {
            return new filterResponse();
        }

        filterResponse app = new filterResponse();

        app.setApplicaitonId(data.getUserAccountId());
        app.setApplicationName(data.getUserAccountName());
        // The file name is set only when the data was found by file id, since folder-share data is
        // not read for file metadata.
        if(Boolean.FALSE.equals(folderShare)){
        app.setFileName(data.getFileMetaData().getFileName());
    }
        app.setGroupName(data.getGroupName());
        app.setSubGroupName(data.getSubGroupName());
        app.setSubGroupName1(data.getSubGroupName_1());
        app.setSubGroupName2(data.getSubGroupName_2());
        app.setSubGroupName3(data.getSubGroupName_3());

        return app;
    }
}
