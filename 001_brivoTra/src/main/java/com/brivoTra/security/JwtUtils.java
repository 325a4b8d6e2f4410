/*
 * Issues HS256 bearer tokens for password logins and OAuth2 logins, and checks and reads them back
 * for the request filter. Both issue paths go through generateToken, which sets the subject to the
 * user name, adds an optional email claim and sets an expiry expirationMs after issue. The filter
 * calls parseJwt, then validateJwtToken, then getUserNameFromJwtToken on the same string. Signing
 * and verifying share key(), so changing jwt.secret invalidates every token already issued.
 */
package com.brivoTra.security;

import com.brivoTra.dto.LoginRequestDto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Signs the bearer tokens handed out by /auth/login and the OAuth2 login (HS256, subject = user
 * name), and reads them back for a request filter.
 */
@Component
public class JwtUtils {

	private static final Logger logger = LoggerFactory.getLogger(JwtUtils.class);

	private static final String BEARER_PREFIX = "Bearer ";

	@Value("${jwt.secret}")
	private String secret;

	@Value("${jwt.expiration.ms}")
	private long expirationMs;

	public String generateJwtTokenForLogin(LoginRequestDto loginRequestDto) {
		return generateToken(loginRequestDto.getUserName(), loginRequestDto.getEmail());
	}

	public String generateJwtToken(OAuth2User oAuth2User) {
		// When the OAuth2 user has no email attribute the value is null and the token carries no
		// email claim.
		return generateToken(oAuth2User.getName(), (String) oAuth2User.getAttribute("email"));
	}

	private String generateToken(String userName, String email) {
		Date now = new Date();
		// For example, expirationMs = 86400000 makes a token valid for one day from its issue
		// time.
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().subject(userName).issueTime(now)
				.expirationTime(new Date(now.getTime() + expirationMs));
		if (email != null) {
			claims.claim("email", email);
		}
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
		try {
			jwt.sign(new MACSigner(key()));
		} catch (JOSEException e) {
			throw new IllegalStateException("Could not sign the token", e);
		}
		return jwt.serialize();
	}

	/**
	 * True when the token is signed with our key and not expired.
	 */
	public boolean validateJwtToken(String token) {
		try {
			SignedJWT jwt = SignedJWT.parse(token);
			if (!jwt.verify(new MACVerifier(key()))) {
				logger.error("JwtUtils validateJwtToken: invalid signature");
				return false;
			}
			Date expiration = jwt.getJWTClaimsSet().getExpirationTime();
			// A token without an expiration time is rejected as well, so every accepted token has
			// one.
			if (expiration == null || expiration.before(new Date())) {
				logger.error("JwtUtils validateJwtToken: token expired");
				return false;
			}
			// The subject is required because the filter loads the user by it.
			return jwt.getJWTClaimsSet().getSubject() != null;
		} catch (ParseException | JOSEException e) {
			// Encrypted API tokens fail to parse here on every request that uses one, which is why
			// this logs only at debug level.
			logger.debug("JwtUtils validateJwtToken: not a signed token: {}", e.getMessage());
			return false;
		}
	}

	public String getUserNameFromJwtToken(String token) {
		try {
			return SignedJWT.parse(token).getJWTClaimsSet().getSubject();
		} catch (ParseException e) {
			// Returns null for an unparseable string; the filter calls this only after
			// validateJwtToken has accepted the token.
			return null;
		}
	}

	/**
	 * The token of the Authorization: Bearer header, or null.
	 */
	public String parseJwt(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (StringUtils.hasText(header) && header.startsWith(BEARER_PREFIX)) {
			// The prefix match is case-sensitive, so "bearer x" gives null. "Bearer abc " gives
			// "abc".
			return header.substring(BEARER_PREFIX.length()).trim();
		}
		return null;
	}

	private byte[] key() {
		try {
			// SHA-256 always yields 32 bytes, the 256-bit minimum MACSigner needs for HS256,
			// whatever the length of the configured secret.
			return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
