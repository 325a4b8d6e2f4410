/*
 * Authenticates each request from its Authorization bearer token before the rest of the filter
 * chain runs. It tries the token as a login token first and reads it as an API token only when
 * that check fails. A request without a usable token goes on unauthenticated, because this filter
 * never rejects a request itself.
 */
package com.brivoTra.security;

import com.brivoTra.models.LoginUserContextHolder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs a request in by its bearer token: a login token (JwtUtils) or an application account's
 * API token (SecurityTokenHandler), whose password must still be the account's. Loading the user
 * through MongoUserDetailsService sets LoginUserContextHolder for this request; it is cleared when
 * the request ends.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

	private static final Logger logger = LoggerFactory.getLogger(JwtAuthenticationFilter.class);

	@Autowired
	private JwtUtils jwtUtils;

	@Autowired
	private SecurityTokenHandler securityTokenHandler;

	@Autowired
	private MongoUserDetailsService userDetailsService;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Clearing before the work means nothing left on this thread by an earlier request is
		// seen. The finally block clears again even when the chain throws.
		LoginUserContextHolder.clear();
		try {
			String token = jwtUtils.parseJwt(request);
			if (token != null) {
				authenticate(token, request);
			}
			filterChain.doFilter(request, response);
		} finally {
			LoginUserContextHolder.clear();
		}
	}

	private void authenticate(String token, HttpServletRequest request) {
		try {
			UserDetails user = null;
			// An API token is an encrypted JWT, so SignedJWT.parse fails on it, validateJwtToken
			// returns false and the else branch runs. An expired login token also lands there, and
			// parseUserFromToken then returns null.
			if (jwtUtils.validateJwtToken(token)) {
				user = userDetailsService.loadUserByUsername(jwtUtils.getUserNameFromJwtToken(token));
			} else {
				UserSecurityToken apiUser = securityTokenHandler.parseUserFromToken(token);
				if (apiUser != null) {
					UserDetails account = userDetailsService.loadUserByUsername(apiUser.getUserName());
					// The password carried in the token must equal the one stored now, so changing
					// the account's password stops tokens issued before the change from signing
					// in.
					if (account.getPassword() != null && account.getPassword().equals(apiUser.getPassword())) {
						user = account;
					} else {
						// Loading the account filled the context holder, so a rejected token must
						// not leave that account behind for this request.
						LoginUserContextHolder.clear();
					}
				}
			}
			if (user != null) {
				UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user, null,
						user.getAuthorities());
				authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
				SecurityContextHolder.getContext().setAuthentication(authentication);
			}
		} catch (UsernameNotFoundException e) {
			// An unknown user only leaves the request unauthenticated; the holder is still cleared
			// in doFilterInternal's finally block.
			logger.error("JwtAuthenticationFilter: the token's user is not found");
		}
	}
}
