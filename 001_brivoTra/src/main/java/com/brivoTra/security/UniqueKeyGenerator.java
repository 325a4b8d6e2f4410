/*
 * Creates an API token from a user name and password by wrapping them in a UserSecurityToken and
 * returning the string that SecurityTokenHandler.createTokenForUser produces.
 */
package com.brivoTra.security;

import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UniqueKeyGenerator {
	
	private static Logger logger = LoggerFactory.getLogger(UniqueKeyGenerator.class);
	
	@Autowired
	private SecurityTokenHandler securityTokenHandler;
	
	public UniqueKeyGenerator() {
		
	}
	
	public String apiKeyGenerator(String userName, String password) throws DVException {
		// Only a null user name is rejected here, with DVException USER_TOKEN. An empty name or a
		// null password is passed on to the token handler unchecked.
		if (userName == null) {
			logger.info("UserName is empty");
			throw new DVException(ErrorCodes.USER_TOKEN);
		}
		UserSecurityToken user = new UserSecurityToken(userName, password);
		return securityTokenHandler.createTokenForUser(user);
	}
}
