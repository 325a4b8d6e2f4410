/*
 * Registers a new application account and issues it an API key. generateToken refuses names
 * already present and creates a user with a random password and the APPLICATION_USER role. It
 * saves that user, derives the token from the name and that password, and then saves the token
 * record linked to the user's id.
 */
package com.brivoTra.service;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.models.AccessToken;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.Users;
import com.brivoTra.security.UniqueKeyGenerator;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenGenerationServiceImpl implements ITokenGenerationService {

	private static Logger logger = LoggerFactory.getLogger(TokenGenerationServiceImpl.class);

	@Autowired
	private UniqueKeyGenerator uniqueKeyGenerator;

	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	@Override
	public AccessToken generateToken(String accountName) throws DVException {
		logger.info("TokenGenerationService generateToken begins.");
		Users alreadyUserExistsGivenUserName = iDocumentViewerDao.getUserByUserName(accountName);
		// Duplicate account names are rejected before anything is written.
		if (alreadyUserExistsGivenUserName != null) {
			logger.error("TokenGenerationService generateToken: UserAlreadyExists.");
			throw new DVException(ErrorCodes.USER_ALREADY_EXISTS);
		}
		// A random UUID string serves both as the stored user's password and as input to the key
		// generator.
		String passWord = UUID.randomUUID().toString();
		Users user = new Users();
		user.setPassword(passWord);
		user.setUsername(accountName);
		List<String> userRoles = new ArrayList<>();
		userRoles.add("APPLICATION_USER");
		user.setRoles(userRoles);
		user.setIsAdminUser(false);
		user.setIsApplication(true);
		// Creator id and name are taken from LoginUserContextHolder.
		user.setCreatedById(LoginUserContextHolder.getAppUserID());
		user.setCreatedByName(LoginUserContextHolder.getAppUserName());
		user.setCreatedDate(LocalDateTime.now());
		// The saved user is kept because its _id supplies the token's user reference below.
		user = iDocumentViewerDao.saveUser(user);
		AccessToken AccessTokn = new AccessToken();
		AccessTokn.setCreatedDate(new Date());
		AccessTokn.setName(accountName);
		AccessTokn.setUserReferenceId(user.get_id().toString());
		// The user is already saved when the key is generated, so a failure here leaves that user
		// stored and reports CREATE_USER_ERROR.
		try {
			AccessTokn.setToken(uniqueKeyGenerator.apiKeyGenerator(accountName, passWord));
		} catch (Exception e) {
			logger.error("TokenGenerationService generateToken: Error while set AccessToken.", e);
			throw new DVException(ErrorCodes.CREATE_USER_ERROR);
		}
		// The token record is saved only after a key has been set on it.
		iDocumentViewerDao.saveAccessToken(AccessTokn);
		logger.info("TokenGenerationService generateToken completed successfully.");
		return AccessTokn;
	}

	/**
	 * Lets the DAO be set directly instead of through field injection.
	 */
	public void setIDocumentViewerDao(IDocumentViewerDao iDocumentViewerDao) {
		this.iDocumentViewerDao = iDocumentViewerDao;
	}

}
