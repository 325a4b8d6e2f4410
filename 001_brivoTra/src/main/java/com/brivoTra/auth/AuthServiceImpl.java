/*
 * Checks a username and password against the stored user and issues a JWT on success, and
 * assembles the feature flags for the user held in LoginUserContextHolder. Login looks the user
 * up, matches the password either as a bcrypt hash or as stored text, and hands the name, typed
 * password and email to JwtUtils. Flag assembly grants every flag to admins. For other users it
 * copies their own permission record, then ORs in each mapped role's flags, so a role can add a
 * flag but never remove one.
 */
package com.brivoTra.auth;

import com.brivoTra.dto.LoginRequestDto;
import com.brivoTra.dto.LoginResponseDto;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.UserManagerVo;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.model.RoleManagerVo;
import com.brivoTra.security.JwtUtils;
import com.brivoTra.userManager.IUserMangerDao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class AuthServiceImpl implements IAuthservice{

	/**
	 * Both DAO fields receive the injected IUserMangerDao. User and permission lookups go through
	 * this one, while role lookups go through iUserMangerDao.
	 */
	@Autowired
	private IUserMangerDao UserMangerDao;
	
	@Autowired
    private IUserMangerDao iUserMangerDao;

	@Autowired
	private JwtUtils jwtUtils;
	
    /**
     * Consulted only when the stored password is in bcrypt format.
     */
    @Autowired
    private BCryptPasswordEncoder passwordEncoder;

	
	/** This Mthod is Used to Validate  User UserName And UnEncrpted Password.*/
	@Override
	public LoginResponseDto validateLoginUserDetails(String userName,  String password) throws DVException{
		Users loginUser = null;
			loginUser = UserMangerDao.getUserByUserNameEncrpted(userName);
		// For a single entity, ObjectUtils.isEmpty is true only when the value is null, so this
		// rejects user names with no stored record.
		if (ObjectUtils.isEmpty(loginUser)) {
			throw new DVException(ErrorCodes.INVALID_LOGIN_DETAILS);
		}
		 String storedPassword = loginUser.getPassword();
         boolean isPasswordMatching = false;
         // Values with the $2a$ or $2b$ prefix go through bcrypt, which hashes the supplied
         // password with the salt held in the stored value. Any other stored string, including
         // other prefixes, falls to the byte comparison.
         if (storedPassword.startsWith("$2a$") || storedPassword.startsWith("$2b$")) {
            
             isPasswordMatching = passwordEncoder.matches(password, storedPassword);
         } else {
             /* Plain text, compared in constant time */
             isPasswordMatching = MessageDigest.isEqual(storedPassword.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
         }
		
		 /* Check if password matches */
	      if (!isPasswordMatching) {
	    	  // This is the same error code as an unknown user, so a caller cannot tell which
	    	  // check failed.
	    	  throw new DVException(ErrorCodes.INVALID_LOGIN_DETAILS);
	      }
	   
		// The DTO carries the stored user name and email with the password as typed. It is built
		// only to feed token generation.
		LoginRequestDto loginRequestDto = new LoginRequestDto();
		loginRequestDto.setUserName(loginUser.getUsername());
		loginRequestDto.setPassWord(password);
		loginRequestDto.setEmail(loginUser.getEmail());
		String token = jwtUtils.generateJwtTokenForLogin(loginRequestDto);

		// Both paths return a response with the same token. External users get the flag set to
		// true explicitly, while the others copy isExternalUser(), which is false at that point.
		if(loginUser.isExternalUser()) {
			LoginResponseDto loginResponseDto = new LoginResponseDto();
			loginResponseDto.setAccessToken(token);
			loginResponseDto.setExternalUser(true);
			return loginResponseDto;
		}
		LoginResponseDto loginResponseDto = new LoginResponseDto();
		loginResponseDto.setAccessToken(token);
		loginResponseDto.setExternalUser(loginUser.isExternalUser());

		return loginResponseDto;
	}

	@Override
	public UserManagerVo getLoggedInUser() {
		
		UserManagerVo userManagerVo = new UserManagerVo();
		// Without an app user id in the context holder, the caller gets a fresh UserManagerVo with
		// its default flag values.
		if(StringUtils.isEmpty(LoginUserContextHolder.getAppUserID())) {
			return userManagerVo;
		}
		// Looks the user up by the context id. The ObjectId is returned as its hex string in
		// userId.
		Users user = UserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		userManagerVo.setUserName(user.getUsername());
		userManagerVo.setUserId(user.get_id().toHexString());
		// Admins get every flag switched on and skip both the permission record and the role
		// lookups. createdBy is left unset for them.
		if(user.getIsAdminUser()) {
			userManagerVo.setAdminUser(user.getIsAdminUser());
			userManagerVo.setShowDeleteOption(true);
			userManagerVo.setShowDownloadOption(true);
			userManagerVo.setShowFileExplorer(true);
			userManagerVo.setShowMailOption(true);
			userManagerVo.setShowPrintOption(true);
			userManagerVo.setShowUploadOption(true);
			userManagerVo.setShowUserManger(true);
			userManagerVo.setShowViewOption(true);
			userManagerVo.setShowAnnotations(true);
			userManagerVo.setShowDashboard(true);
			userManagerVo.setTemplates(true);
			userManagerVo.setImportfile(true);
			userManagerVo.setDocuments(true);
			userManagerVo.setVersions(true);
			userManagerVo.setShowBackup(true);
			userManagerVo.setDocumentlock(true);
			userManagerVo.setDocumentunlock(true);
			userManagerVo.setShowAppend(true);
			userManagerVo.setShowEditOption(true);
			userManagerVo.setShowViewLogOption(true);
			userManagerVo.setShowMoveOption(true);
			userManagerVo.setShowOrgDownload(true);
			userManagerVo.setShowBulkUpload(true);
			userManagerVo.setShowOcrContentDownload(true);
			userManagerVo.setShowShareOption(true);

		}else {
			
			// A missing permission record leaves every flag at its default and also skips the role
			// loop below.
			UserPermissions userPermissions = UserMangerDao.getUserPermissionsByUserId(LoginUserContextHolder.getAppUserID());
			if(userPermissions != null) {
				userManagerVo.setAdminUser(false);
				userManagerVo.setShowDeleteOption(userPermissions.getShowDeleteOption());
				userManagerVo.setShowDownloadOption(userPermissions.getShowDownloadOption());
				userManagerVo.setShowFileExplorer(userPermissions.getShowFileExplorer());
				// Several flags are set twice in this block, and the later setter decides. For
				// example, the mail flag first takes the print value, then the mail value, which
				// stays.
				userManagerVo.setShowMailOption(userPermissions.getShowPrintOption());
				userManagerVo.setShowPrintOption(userPermissions.getShowPrintOption());
				userManagerVo.setShowUploadOption(userPermissions.getShowUploadOption());
				userManagerVo.setShowUserManger(userPermissions.getShowUserManger());
				userManagerVo.setShowViewOption(userPermissions.getShowViewOption());				
				userManagerVo.setShowDeleteOption(userPermissions.getShowDeleteOption());
				userManagerVo.setShowUploadOption(userPermissions.getShowUploadOption());
				userManagerVo.setShowDownloadOption(userPermissions.getShowDownloadOption());
				userManagerVo.setShowPrintOption(userPermissions.getShowPrintOption());
				userManagerVo.setShowMailOption(userPermissions.getShowMailOption());
				userManagerVo.setShowAnnotations(userPermissions.getShowAnnotations());
				userManagerVo.setShowDashboard(userPermissions.getShowDashboard());
				userManagerVo.setTemplates(userPermissions.getTemplates());
				userManagerVo.setImportfile(userPermissions.getImportfile());
				userManagerVo.setVersions(userPermissions.getVersions());
				userManagerVo.setDocuments(userPermissions.getDocuments());
				userManagerVo.setShowBackup(userPermissions.getShowBackup());
				userManagerVo.setDocumentlock(userPermissions.getDocumentlock());
				userManagerVo.setDocumentunlock(userPermissions.getDocumentunlock());
				userManagerVo.setShowAppend(userPermissions.getShowAppend());
				userManagerVo.setShowEditOption(userPermissions.getShowEditOption());
				userManagerVo.setShowViewLogOption(userPermissions.getShowViewLogOption());
				userManagerVo.setShowMoveOption(userPermissions.getShowMoveOption());
				userManagerVo.setShowOrgDownload(userPermissions.getShowOrgDownload());
				userManagerVo.setShowBulkUpload(userPermissions.getShowBulkUpload());
				userManagerVo.setShowOcrContentDownload(userPermissions.getShowOcrContentDownload());
				// createdBy is filled only for non-admin users that have a permission record.
				userManagerVo.setCreatedBy(user.getCreatedByName());
				userManagerVo.setShowShareOption(userPermissions.getShowShareOption());
						}
		
			
			
			// Each role's flags are ORed into the current values. For example, upload false in the
			// user record and true in any one role gives true, and a later role with false cannot
			// reset it. Each role costs one DAO query.
			if(null != userPermissions && null !=userPermissions.getMappedUserRole() && !userPermissions.getMappedUserRole().isEmpty()) {
				for(RoleManagerVo role : userPermissions.getMappedUserRole()) {
					// roleVa is dereferenced directly, so every mapped role id must resolve to a
					// RolePermission.
					RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
					userManagerVo.setShowFileExplorer(userManagerVo.getShowFileExplorer()||roleVa.getShowFileExplorer());
					userManagerVo.setShowUserManger(userManagerVo.getShowUserManger()||roleVa.getShowUserManger());
					userManagerVo.setShowViewOption(userManagerVo.getShowViewOption()||roleVa.getShowViewOption());
					userManagerVo.setShowDeleteOption(userManagerVo.getShowDeleteOption()||roleVa.getShowDeleteOption());
					userManagerVo.setShowUploadOption(userManagerVo.getShowUploadOption()||roleVa.getShowUploadOption());
					userManagerVo.setShowDownloadOption(userManagerVo.getShowDownloadOption()||roleVa.getShowDownloadOption());
					userManagerVo.setShowPrintOption(userManagerVo.getShowPrintOption()||roleVa.getShowPrintOption());
					userManagerVo.setShowMailOption(userManagerVo.getShowMailOption()||roleVa.getShowMailOption());
					userManagerVo.setShowAnnotations(userManagerVo.getShowAnnotations()||roleVa.getShowAnnotations());
					userManagerVo.setShowDashboard(userManagerVo.getShowDashboard()||roleVa.getShowDashboard());
					userManagerVo.setShowBackup(userManagerVo.getShowBackup()||roleVa.getShowBackup());
					userManagerVo.setImportfile(userManagerVo.getImportfile()||roleVa.getImportfile());
					userManagerVo.setTemplates(userManagerVo.getTemplates()||roleVa.getTemplates());
					userManagerVo.setVersions(userManagerVo.getVersions()||roleVa.getVersions());
					userManagerVo.setDocuments(userManagerVo.getDocuments()||roleVa.getDocuments());
					userManagerVo.setDocumentlock(userManagerVo.getDocumentlock()||roleVa.getDocumentlock());
					userManagerVo.setDocumentunlock(userManagerVo.getDocumentunlock()||roleVa.getDocumentunlock());
					userManagerVo.setShowAppend(userManagerVo.getShowAppend()||roleVa.getShowAppend());
					userManagerVo.setShowMoveOption(userManagerVo.getShowMoveOption()||roleVa.getShowMoveOption());
					userManagerVo.setShowEditOption(userManagerVo.getShowEditOption()||roleVa.getShowEditOption());
					userManagerVo.setShowViewLogOption(userManagerVo.getShowViewLogOption()||roleVa.getShowViewLogOption());
					userManagerVo.setShowOrgDownload(userManagerVo.getShowOrgDownload()||roleVa.getShowOrgDownload());
					userManagerVo.setShowOcrContentDownload(userManagerVo.getShowOcrContentDownload()||roleVa.getShowOcrContentDownload());
					userManagerVo.setShowBulkUpload(userManagerVo.getShowBulkUpload()||roleVa.getShowBulkUpload());
					userManagerVo.setShowShareOption(userManagerVo.getShowShareOption()||roleVa.getShowShareOption());

				}
			}
			
			
				
		}
		return userManagerVo;
	}

	/**
	 * Replaces only the DAO used for user and permission lookups. Role lookups keep using the
	 * injected iUserMangerDao.
	 */
	public void setUserMangerDao(IUserMangerDao userMangerDao) {
		UserMangerDao = userMangerDao;
	}
	
	
	
	
}
