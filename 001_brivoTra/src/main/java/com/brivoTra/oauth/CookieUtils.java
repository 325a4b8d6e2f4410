/*
 * Reads, writes and expires cookies by name, and turns Java objects into URL-safe Base64 cookie
 * values and back. A value written by serialize must be read back by deserialize, which uses the
 * matching decoder and a class filter.
 */
package com.brivoTra.oauth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.SerializationUtils;

/**
 * Cookie helpers for HttpCookieOAuth2AuthorizationRequestRepository: the OAuth2 authorization
 * request travels between the redirect and the callback in a cookie.
 */
public class CookieUtils {

	/**
	 * Private constructor, since the class only has static helpers.
	 */
	private CookieUtils() {
	}

	/**
	 * Returns the first cookie with the exact name; when the request sent no cookies, getCookies()
	 * gives null and the result is empty.
	 */
	public static Optional<Cookie> getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return Optional.of(cookie);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Path "/" sends the cookie on every path, and HttpOnly keeps it from page scripts. maxAge is
	 * in seconds: 0 deletes the cookie and a negative value keeps it only for the browser session.
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * A browser drops a cookie only when it gets one with the same name and path and maxAge 0.
	 * Each matching cookie is expired, and nothing is sent if the request had none.
	 */
	public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setMaxAge(0);
					response.addCookie(cookie);
				}
			}
		}
	}

	public static String serialize(Object object) {
		// The URL-safe alphabet uses '-' and '_' instead of '+' and '/', so the value can sit in a
		// cookie without escaping.
		return Base64.getUrlEncoder().encodeToString(SerializationUtils.serialize(object));
	}

	public static <T> T deserialize(Cookie cookie, Class<T> cls) {
		// only the classes of the stored authorization request are read back
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(cookie.getValue())))) {
			// Only the listed packages pass and "!*" rejects every other class. A rejected class
			// raises InvalidClassException, an IOException, which ends up as the
			// IllegalArgumentException below.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"org.springframework.security.oauth2.core.**;java.util.*;java.lang.*;!*"));
			// A stored object of another type makes cast throw ClassCastException, which this
			// catch does not wrap.
			return cls.cast(in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			// Malformed Base64 already fails in decode with IllegalArgumentException, so callers
			// see one exception type for both bad encoding and bad content.
			throw new IllegalArgumentException("Failed to deserialize object", e);
		}
	}
}
