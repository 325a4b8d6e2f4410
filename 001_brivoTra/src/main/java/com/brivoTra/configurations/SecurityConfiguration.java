/*
 * Builds the HTTP security chain: the URL rules, a bare 401 answer for unauthenticated calls, the
 * OAuth2 login flow and the JWT filter that signs each request in from its token.
 * MongoUserDetailsService supplies the users for sign-in and CustomOAuth2UserService the user of
 * the OAuth2 login.
 */
package com.brivoTra.configurations;

import com.brivoTra.oauth.HttpCookieOAuth2AuthorizationRequestRepository;
import com.brivoTra.security.JwtAuthenticationFilter;
import com.brivoTra.security.MongoUserDetailsService;
import com.brivoTra.security.SecurityConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * SecurityConstants' open URLs need no sign-in and its role lists guard their URLs; every other
 * request is signed in by the bearer token that /auth/login or the Azure login hands out. The API
 * is token-signed, so CSRF is off. The Azure login (/oauth2/authorization/azure) keeps its request
 * in a cookie and ends at /oAuth/login-via-azure, which answers the token.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

	/**
	 * Added before UsernamePasswordAuthenticationFilter, so the token's user is already in the
	 * security context when the URL rules are checked.
	 */
	@Autowired
	private JwtAuthenticationFilter jwtAuthenticationFilter;

	@Autowired
	private MongoUserDetailsService mongoUserDetailsService;

	@Autowired
	private CustomOAuth2UserService customOAuth2UserService;

	/**
	 * Keeps the pending OAuth2 authorization request in a cookie, so the login round trip needs no
	 * server-side session.
	 */
	@Autowired
	private HttpCookieOAuth2AuthorizationRequestRepository cookieAuthorizationRequestRepository;

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// Matchers are checked in the order written and the first match decides, so the open URLs
		// come first and a URL in two role lists gets only the earlier list's roles; anyRequest
		// has to stay last. HttpStatusEntryPoint answers 401 without a body instead of redirecting
		// to a login page, and defaultSuccessUrl with true sends every finished OAuth2 login to
		// /oAuth/login-via-azure, whatever page started it.
		http.csrf().disable()
				.userDetailsService(mongoUserDetailsService)
				.authorizeRequests()
				.antMatchers(SecurityConstants.OpenURLs).permitAll()
				.antMatchers(SecurityConstants.APPLICATION_USER_URLS).hasAnyAuthority(SecurityConstants.APPLICATION_USER_URLS_ACCESS_ROLES)
				.antMatchers(SecurityConstants.FILE_MANAGER_PAGE_URL).hasAnyAuthority(SecurityConstants.FILE_MANAGER_PAGE_URL_ACCESS_ROLES)
				.antMatchers(SecurityConstants.FILE_MANAGER_UPLOAD_URLS).hasAnyAuthority(SecurityConstants.FILE_MANAGER_UPLOAD_URLS_ACCESS_ROLES)
				.antMatchers(SecurityConstants.FILE_MANAGER_DELETE_URLS).hasAnyAuthority(SecurityConstants.FILE_MANAGER_DELETE_URLS_ACCESS_ROLES)
				.antMatchers(SecurityConstants.FILE_MANGER_VIEW_URLS).hasAnyAuthority(SecurityConstants.FILE_MANGER_VIEW_URLS_ACCESS_ROLES)
				.antMatchers(SecurityConstants.USER_CREATE_URLS).hasAnyAuthority(SecurityConstants.USER_CREATE_URLS_ACCESS_ROLES)
				.antMatchers(SecurityConstants.ADMIN_URLS).hasAnyAuthority(SecurityConstants.ADMIN_URLS_ACCESS_ROLES)
				.anyRequest().authenticated()
				.and()
				.exceptionHandling().authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
				.and()
				.oauth2Login()
				.authorizationEndpoint().authorizationRequestRepository(cookieAuthorizationRequestRepository)
				.and()
				.userInfoEndpoint().userService(customOAuth2UserService)
				.and()
				.defaultSuccessUrl("/oAuth/login-via-azure", true)
				.and()
				.addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
	}
}
