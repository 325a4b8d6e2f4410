package com.brivoTra.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

/**
 * Makes and reads the API tokens of application accounts (TokenGenerationServiceImpl). The token
 * is an encrypted JWT (dir / A256GCM) holding the account name and its password, so a request
 * filter can read both back and check them against the stored account.
 */
@Component
public class SecurityTokenHandler {

	private static final Logger logger = LoggerFactory.getLogger(SecurityTokenHandler.class);

	private static final String PASSWORD_CLAIM = "pwd";

	@Value("${jwt.secret}")
	private String secret;

	public String createTokenForUser(UserSecurityToken user) {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(user.getUserName())
				.claim(PASSWORD_CLAIM, user.getPassword()).issueTime(new Date()).build();
		EncryptedJWT jwt = new EncryptedJWT(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A256GCM), claims);
		try {
			jwt.encrypt(new DirectEncrypter(key()));
		} catch (JOSEException e) {
			throw new IllegalStateException("Could not create the API token", e);
		}
		return jwt.serialize();
	}

	/**
	 * Reads an API token back; null when it is not one of ours.
	 */
	public UserSecurityToken parseUserFromToken(String token) {
		try {
			EncryptedJWT jwt = EncryptedJWT.parse(token);
			jwt.decrypt(new DirectDecrypter(key()));
			JWTClaimsSet claims = jwt.getJWTClaimsSet();
			return new UserSecurityToken(claims.getSubject(), claims.getStringClaim(PASSWORD_CLAIM));
		} catch (Exception e) {
			logger.debug("SecurityTokenHandler parseUserFromToken: not a valid API token: {}", e.getMessage());
			return null;
		}
	}

	private byte[] key() {
		try {
			return MessageDigest.getInstance("SHA-256")
					.digest(("api-token:" + secret).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
