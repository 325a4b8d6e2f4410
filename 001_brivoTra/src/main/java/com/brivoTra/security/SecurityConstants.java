/*
 * Declares the role names and URL pattern arrays for access control: paths open without login, and
 * protected path groups. Each protected group is paired by name with an array of the roles allowed
 * on it, for example FILE_MANAGER_UPLOAD_URLS with FILE_MANAGER_UPLOAD_URLS_ACCESS_ROLES. ADMIN
 * appears in every one of the seven access-role arrays, so an admin is allowed on each protected
 * group declared here. The role strings match those that MongoUserDetailsService grants.
 */
package com.brivoTra.security;

public class SecurityConstants {
	
	 /**
	  * This path is also listed in OpenURLs, and it is the first entry of APPLICATION_USER_URLS.
	  */
	 public static final String DOCUMENT_UPLOAD_FILE = "/document/uploadFile/**";
	 
	 /**
	  * The constructor is private so the class cannot be instantiated from outside; it only
	  * carries constants.
	  */
	 private SecurityConstants() {}
	 
	 /**
	  * MongoUserDetailsService grants this role to every accepted user.
	  */
	 public static final String APPLICATION_USER = "APPLICATION_USER";
	 
	 public static final String ADMIN = "ADMIN";
	 
	 public static final String USER_MANAGER = "USER_MANAGER";
	 
	 /**
	  * This is the role for FILE_MANAGER_PAGE_URL. Unlike the other file manager roles, it is not
	  * included in USER_ROLES.
	  */
	 public static final String FILE_MANGER_PAGE = "FILE_MANGER_PAGE";
	 
	 public static final String FILE_MANAGER_UPLOAD = "FILE_MANAGER_UPLOAD";
	 
	 public static final String FILE_MANAGER_DELETE = "FILE_MANAGER_DELETE";
	 
	 public static final String FILE_MANAGER_VIEW = "FILE_MANAGER_VIEW";
	
	 public static final String[] OpenURLs = {
			 "/index.html",
			 "/*.js",
			 "/*.css",
			 "/favicon.ico",
			 "/",
			 "/assets/**",
			 "/annotation-note.svg",
			 "/fontawesome-webfont.woff2**",
			 "/*map",
			 "/document/uploadFile/**",
			 "/document/previewDocument/**",
			 "/document/previewDocumentExcelFiles/**",
			 "/document/previewDocumentCSVFiles/**",
			 "/document\u0325/**",
			 "/document/downloadDocument/**",
			 "/document/downloadOrgDocument/**",
			 "/document/audioStreaming/**",
			 "/document/videoStreaming/**",
			 "/document/previewImage/**",
			 "/document/uploadFile/**",
			 "/document/uploadFile",
			 "/document/saveDrawings/**",
			 "/document/sendMail",
			 "/document/saveAnnotatedPdfFile",
			 "/document/loadDrawings/**",
			 "/auth/login/**",
			 "/auth/logout",
			 "/dashboard/lastWeekUploads",
			 "/dashboard/overAllDocuments",
			 "/dashboard/documentsByDocumentType",
			 "/dashboard/documentsByDocumentTypeForParticularApplication",
			 "/dashboard/uploadedFilesHistory",
			 "/dashboard/ServerStatus/**",
			 "/dashboard/topLevelStatus",
			 "/dashboard/ServerDetails",
			 "/document/getMessageDetails",
			 "/document/streamExcel",
			 "/document/getDocumentExcelFileByUniqueId/**",
			 "/listview/sample",
			 "/template/template-edit-file/**",
			 "/document/gethistory/**",
			 "/document/getselecteddrawings/**",
			 "/schedule/add",
			 "/schedule/get",
			 "explorer/lockOrUnlockFile/**",
			 "/schedule/switch/**",
			 "/schedule/delete/**",
			 "/explorer/appenddocument/**",
			 "/explorer/appenduploadFile/**",
			 "/explorer/scanpreview/**",
			 "/explorer/updateFileViewed/**",
			 "/tiff/gettiff",
			 "/fontawesome-webfont**",
			 "/bulkUpload/startBulkUpload",
			 "/bulkUpload/listOfBulkUploadDetails/**",
			 "/notify",
			 "/bulkUpload/bulkUploadVersion",
			 "/bulkUpload/countOfBulkUploadDetails",
			 "/socket/**",
			 "/getListofNotification",
			 "/updateNotification",
			 "/template/createDocument/**",
			 "/explorer/uploadFile/**",
			 "/explorer/createSession/**",
			 "/explorer/downloadOcrText/**",
			 "/listview/getAllFields",
			 "/digitalSign/getSignedDetails/**",
			 "/document/previewDigiSignDocument/**",
			 "/document/loadDrawings/**",
			 "/document/gethistory/**",
			 "/digitalSign/getDigiSignSession/**",
			 "/document/getselecteddrawings/**",
			 "/explorer/updateFileIsClosed/**",
			 "/explorer/updateFileViewed/**",
			 "/sockjs-node/info/**",
			 "/digitalSign/generateSignatureImg/**",
			 "/digitalSign/completeDigiSignSession/**",
			 "/document/downloadOrgDocument/**",
			 "/explorer/updateFileIsClosed/**",
			 "/bulkUpload/bulkUploadDetails/**",
			 "/document/getAduitLogs-count/**",
			 "/document//getAduitLogs",
			 "/fileShare/mailProcess"
	 };
	 /**
	  * Allowed for APPLICATION_USER or ADMIN; since every accepted user holds APPLICATION_USER,
	  * any logged-in user qualifies.
	  */
	 public static final String[] APPLICATION_USER_URLS = {
			DOCUMENT_UPLOAD_FILE, 
			"/document/createDocumentSession"
	 };
	 /**
	  * Allowed only for holders of FILE_MANGER_PAGE or ADMIN.
	  */
	 public static final String[] FILE_MANAGER_PAGE_URL = {
			 "/explorer/loadFileDetails", 
			 "/explorer/fileProperties/**",
			 "/explorer/getMappedApplications"
	 };
	 /**
	  * Allowed for FILE_MANAGER_UPLOAD or ADMIN.
	  */
	 public static final String[] FILE_MANAGER_UPLOAD_URLS = {
			 "/explorer/uploadFile/**"
	 };
	 /**
	  * Allowed for FILE_MANAGER_DELETE or ADMIN.
	  */
	 public static final String[] FILE_MANAGER_DELETE_URLS = {
			 "/explorer/deleteFile/**"
	 };
	 
	 /**
	  * Allowed for FILE_MANAGER_VIEW or ADMIN.
	  */
	 public static final String[] FILE_MANGER_VIEW_URLS = {
			 "/explorer/createSession/**"
	 };
	 /**
	  * Paired with USER_CREATE_URLS_ACCESS_ROLES, so user saving, lookup and duplicate-name checks
	  * need USER_MANAGER or ADMIN.
	  */
	 public static final String[] USER_CREATE_URLS = {
			 "/user/saveOrUpdate",
			 "/user/getUnmappedApplications/**",
			 "/user/getUser/**",
			 "/user/getUnmappedApplications",
			 "/user/checkDuplicateUserName/**"
	 };
	 /**
	  * Token creation is the one group whose role array holds ADMIN alone.
	  */
	 public static final String[] ADMIN_URLS = {
			 "/document/createToken/**"
	 };
	 /**
	  * Collects role names in one array. FILE_MANGER_PAGE is not among them, so any code that
	  * offers roles from this array will not offer that one.
	  */
	 public static final String[] USER_ROLES = {
			 ADMIN, 
			 APPLICATION_USER, 
			 "", 
			 FILE_MANAGER_UPLOAD, 
			 FILE_MANAGER_DELETE, 
			 FILE_MANAGER_VIEW, 
			 USER_MANAGER
	 };
	 
	 public static final String[] APPLICATION_USER_URLS_ACCESS_ROLES = {
			 APPLICATION_USER,
			 ADMIN
	 };
	 public static final String[] FILE_MANAGER_PAGE_URL_ACCESS_ROLES = {
			 FILE_MANGER_PAGE,
			 ADMIN
	 };
	 public static final String[] FILE_MANAGER_UPLOAD_URLS_ACCESS_ROLES = {
			 FILE_MANAGER_UPLOAD,
			 ADMIN
	 };
	 public static final String[] FILE_MANAGER_DELETE_URLS_ACCESS_ROLES = {
			 FILE_MANAGER_DELETE,
			 ADMIN
	 };
	 
	 public static final String[] FILE_MANGER_VIEW_URLS_ACCESS_ROLES = {
			 FILE_MANAGER_VIEW,
			 ADMIN
	 };
	 public static final String[] USER_CREATE_URLS_ACCESS_ROLES = {
			 USER_MANAGER,
			 ADMIN
	 };
	 
	 public static final String[] ADMIN_URLS_ACCESS_ROLES = {
			 ADMIN
	 };
	 /**
	  * The name of the request header expected to carry the CSRF token.
	  */
	 public static final String CSRF_TOKEN_NAME_IN_HEADER = "DV-XSRF-TOKEN";
}
