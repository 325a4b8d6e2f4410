/*
 * Keeps the in-progress OAuth2 authorization request in a browser cookie instead of the server
 * session, so the login callback can recover it. Saving serializes the request into one cookie and
 * writes a fixed post-login redirect into a second cookie. Loading deserializes the first cookie,
 * and a separate helper deletes both cookies once login is finished.
 */
package com.brivoTra.oauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Component;

@Component
public class HttpCookieOAuth2AuthorizationRequestRepository implements AuthorizationRequestRepository<OAuth2AuthorizationRequest> {

    public OAuth2AuthorizationRequest loadAuthorizationRequest(HttpServletRequest request) {
        // Returns null when the request carries no authorization-request cookie.
        return CookieUtils.getCookie(request, OAuthContants.OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME)
                .map(cookie -> CookieUtils.deserialize(cookie, OAuth2AuthorizationRequest.class))
                .orElse(null);
    }

    public OAuth2AuthorizationRequest removeAuthorizationRequest(HttpServletRequest request) {
        // Only reads the request; the cookies stay until removeAuthorizationRequestCookies is
        // called.
        return this.loadAuthorizationRequest(request);
    }

    public void removeAuthorizationRequestCookies(HttpServletRequest request, HttpServletResponse response) {
        CookieUtils.deleteCookie(request, response, OAuthContants.OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME);
        CookieUtils.deleteCookie(request, response, OAuthContants.REDIRECT_URI_PARAM_COOKIE_NAME);
    }

	@Override
	public void saveAuthorizationRequest(OAuth2AuthorizationRequest authorizationRequest,
			HttpServletRequest request, HttpServletResponse response) {
        // A null request means the stored state should be cleared, so both cookies are deleted and
        // nothing is written.
        if (authorizationRequest == null) {
        	CookieUtils.deleteCookie(request, response, OAuthContants.OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME);
        	CookieUtils.deleteCookie(request, response, OAuthContants.REDIRECT_URI_PARAM_COOKIE_NAME);
            return;
        }

        CookieUtils.addCookie(response, OAuthContants.OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME, CookieUtils.serialize(authorizationRequest), 180);
        String redirectUriAfterLogin = "http://localhost:4200/";
        CookieUtils.addCookie(response, OAuthContants.REDIRECT_URI_PARAM_COOKIE_NAME, redirectUriAfterLogin, 180);		
	}
}
