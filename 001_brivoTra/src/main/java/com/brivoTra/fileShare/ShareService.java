package com.brivoTra.fileShare;

import com.brivoTra.fileShare.entity.Sharing;
import com.brivoTra.fileShare.entity.SharingSession;
import com.brivoTra.fileShare.entity.filterResponse;

import java.util.List;
import java.util.Map;

/**
 * Declares the sharing operations that ShareController calls: saving a share with a copy-link
 * flag, creating a share session, listing users for a file or folder, and reading a session and
 * its application data.
 */
public interface ShareService {

    Sharing saveSharing(Sharing sharing, Boolean isCopy);

    String processSharing(Sharing sharing);

    List<Map<String, String>> getUserList(String fileId, String folderId);

    SharingSession getSession(String id);

    filterResponse getApplication(SharingSession session);

}
