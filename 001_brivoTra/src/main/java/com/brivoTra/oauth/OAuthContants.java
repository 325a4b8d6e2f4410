/*
 * Holds the names of the two cookies used during OAuth2 login.
 */
package com.brivoTra.oauth;

public class OAuthContants {

	
    public static final String OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME = "oauth2_auth_request";
	public static final String REDIRECT_URI_PARAM_COOKIE_NAME = "redirect_uri";
}
