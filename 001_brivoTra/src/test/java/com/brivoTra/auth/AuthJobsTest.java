/*
 * Checks sign-in through /auth. A token from adminToken() lets /auth/getLoggedInUser name the
 * admin, and /auth/logout answer true. A wrong password or an empty user name gets 400. A
 * protected path called with no token, or with a bearer value that is not a token, gets 401.
 */
package com.brivoTra.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.AppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class AuthJobsTest extends AppTestBase {

	@Test
	void loginTokenSignsInTheUser() {
		// The test needs only that some token comes back; its content is not checked.
		String token = adminToken();
		assertNotNull(token);
		ResponseEntity<Map> me = rest.exchange(url("/auth/getLoggedInUser"), HttpMethod.GET, new HttpEntity<>(auth()), Map.class);
		assertEquals(HttpStatus.OK, me.getStatusCode());
		assertEquals(ADMIN, me.getBody().get("userName"));
		// The key is spelled showUserManger, as the response names it, and it must be true for the
		// admin.
		assertEquals(Boolean.TRUE, me.getBody().get("showUserManger"));
		assertTrue(rest.exchange(url("/auth/logout"), HttpMethod.GET, new HttpEntity<>(auth()), Boolean.class).getBody());
	}

	@Test
	void wrongPasswordAndEmptyUserAreRefused() {
		// The correct sign-in runs first, so the refusal below is tested against a user name that
		// does sign in.
		adminToken();
		ResponseEntity<Map> wrong = rest.getForEntity(url("/auth/login?userName={u}&password=nope"), Map.class, ADMIN);
		assertEquals(HttpStatus.BAD_REQUEST, wrong.getStatusCode());
		// The body must carry this error code for a bad password; the empty-user case checks only
		// the status.
		assertEquals("DVE0012", wrong.getBody().get("errorCode"));
		ResponseEntity<Map> empty = rest.getForEntity(url("/auth/login?userName=&password=x"), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, empty.getStatusCode());
	}

	@Test
	void protectedUrlWithoutTokenIsRefused() {
		// This call sends no Authorization header at all, while the next one sends a bearer value
		// the program never issued; both must get 401.
		assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity(url("/role/getRoleListCount"), String.class).getStatusCode());
		assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange(url("/auth/getLoggedInUser"), HttpMethod.GET,
				new HttpEntity<>(bearer("not-a-token")), String.class).getStatusCode());
	}

	/**
	 * Headers that carry just the given bearer value, so a value the program never issued can be
	 * sent.
	 */
	private static org.springframework.http.HttpHeaders bearer(String token) {
		org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
		headers.setBearerAuth(token);
		return headers;
	}
}
