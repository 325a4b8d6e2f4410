/*
 * Turns a completed OAuth2 login into a JWT from JwtUtils and returns it as the response body.
 */
package com.brivoTra.oauth;

import com.brivoTra.security.JwtUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/oAuth")
public class OAuthController {
	@Autowired
	private JwtUtils jwtUtils;
	@GetMapping("/login-via-azure")
	public ResponseEntity<String> isOAuthSupported(Authentication authentication) {
		// Check if authentication is an instance of OAuth2AuthenticationToken
		if (authentication instanceof OAuth2AuthenticationToken) {
			OAuth2AuthenticationToken oauthToken = (OAuth2AuthenticationToken) authentication;

			// Access the authenticated user's details from the token
			OAuth2User oauth2User = oauthToken.getPrincipal();
			// The whole OAuth2 user principal is passed to JwtUtils, which produces the token
			// string.
			return ResponseEntity.ok().body(jwtUtils.generateJwtToken(oauth2User));
		}
		// Any other or missing authentication returns null instead of a token.
		return null;
	}
}
