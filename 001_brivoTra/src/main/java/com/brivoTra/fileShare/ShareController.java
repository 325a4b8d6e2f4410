/*
 * Exposes HTTP endpoints for sharing files and folders. shareProcess builds a share from a loose
 * JSON map and returns a link. The other endpoints list users with access, create a share session
 * from form fields, fetch a session by id, and resolve the application data behind a session. Each
 * endpoint passes its work to ShareService. Only shareProcess maps bad input to a 400 and other
 * failures to a 500; the other endpoints let service exceptions propagate.
 */
package com.brivoTra.fileShare;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.fileShare.entity.Sharing;
import com.brivoTra.fileShare.entity.SharingSession;
import com.brivoTra.fileShare.entity.filterResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class ShareController {

    private static final Logger log = LoggerFactory.getLogger(ShareController.class);

    @Autowired
    private ShareService sharingService;
    
    @Autowired
	private EnvironmentProperties environmentProperties;
	
	@PostMapping("/fileShare/mailProcess")
    public String shareProcess(@RequestBody Map<String, Object> requestData) {
        // Only the keys are printed so the password does not end up in the output
        System.out.println("Received requestData keys: " + requestData.keySet());
        try {
            // Every field is read from an untyped map, so a value of the wrong JSON type fails at
            // its cast, for example a number sent as fileId, and the request is answered with 400.
            // This cast checks only that the value is a List, because the inner Map<String,
            // String> types are unchecked generics, so a wrong element type fails later, wherever
            // that element is used.
            List<Map<String, String>> usersPermissions = (List<Map<String, String>>) requestData.get("usersPermissions");
            String password = (String) requestData.get("password");
            
            LocalDateTime sessionDate = LocalDateTime.now().plusDays(2); // Default value if sessionDate is not found
            // A sessionDate that is present must be text in yyyy-MM-ddTHH:mm form, with optional
            // seconds and fraction and no zone. Any other form throws DateTimeParseException,
            // which gives a 400.
            if(requestData.get("sessionDate") != null) {
            	Object sessionDateObj = requestData.get("sessionDate");
                String dateTimeStr = sessionDateObj.toString(); // Use toString() to convert to a string
                // Use ISO_LOCAL_DATE_TIME format to parse the date string
                DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                sessionDate = LocalDateTime.parse(dateTimeStr, formatter);
            }
            
            String description = (String) requestData.get("description");
            String fileId = (String) requestData.get("fileId");
            String folderId = (String) requestData.get("groupId");
            String subFolderId = (String) requestData.get("subGroupId");
            String subFolderId1 = (String) requestData.get("subGroupId1");
            String subFolderId2 = (String) requestData.get("subGroupId2");
            String subFolderId3 = (String) requestData.get("subGroupId3");
            String subFolderId4 = (String) requestData.get("subGroupId4");
            String subFolderId5 = (String) requestData.get("subGroupId5");
            // A missing isCopyLink gives null, which is passed to saveSharing unchanged.
            Boolean isCopy = (Boolean) requestData.get("isCopyLink");

            Sharing sharing = new Sharing();
            sharing.setUsers(usersPermissions);
            sharing.setPassword(password);
            sharing.setSessionDate(sessionDate);
            sharing.setDescription(description);
            sharing.setFileId(fileId);
            sharing.setFolderId(folderId);
            sharing.setSubFolderId(subFolderId);
            sharing.setSubFolderId1(subFolderId1);
            sharing.setSubFolderId2(subFolderId2);
            sharing.setSubFolderId3(subFolderId3);
            sharing.setSubFolderId4(subFolderId4);
            sharing.setSubFolderId5(subFolderId5);

            Sharing savedSharing = sharingService.saveSharing(sharing,isCopy);
            log.info("INFO-> Sharing and session saved successfully");
            // The link is the configured share URL with the saved share's session id appended; no
            // separator is added here.
            return environmentProperties.getShareUrl()+savedSharing.getSessionId();
        } catch (DateTimeParseException | ClassCastException e) {
            log.error("ERROR-> Invalid sharing request", e);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid sharing request", e);
        } catch (Exception e) {
            log.error("ERROR-> Failed to save sharing", e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to create share", e);
        }
    }


	// This method retrieves a list of users based on the provided file ID or folder ID
	// If both `fileId` and `folderId` are not provided, it throws a BAD_REQUEST exception 
	
    @GetMapping("/fileShare/getUsers")
    public List<Map<String, String>> getUsers(@RequestParam(required = false) String fileId,
                                              @RequestParam(required = false) String folderId) {
        // Only null is tested, so an empty string passes this check and reaches the service.
        if (fileId == null && folderId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "fileId or folderId must be provided");
        }
        return sharingService.getUserList(fileId, folderId);
    }


    @PostMapping("/fileShare/createShareSession")
    public String createShareSession(Sharing sharing) {
    	return sharingService.processSharing(sharing);
    }

  
    @GetMapping("/fileShare/getSessionDetails")
    public SharingSession getSharingSessionDetails(@RequestParam(value = "sessionId", required = false) String id) {
        return sharingService.getSession(id);
    }

  
    @PostMapping("/fileShare/getApplicationDetails")
    public filterResponse getApplicationDetails(@RequestBody SharingSession session) {
    	return sharingService.getApplication(session);
    }
}
