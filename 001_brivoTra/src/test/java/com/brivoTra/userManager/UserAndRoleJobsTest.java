/*
 * Drives the role, user and token endpoints over HTTP and checks each write through the list,
 * lookup and sign-in endpoints. Two private helpers wrap the template: get sends a GET with the
 * admin's auth() headers and fills {id} placeholders from its varargs, and post sends a body. Both
 * helpers fail the test unless the status is 200. Each test creates a record under a fixed name
 * and then searches for that name, so the size checks hold only when no other record with that
 * name exists.
 */
package com.brivoTra.userManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoTra.AppTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class UserAndRoleJobsTest extends AppTestBase {

	/**
	 * Placeholders such as {id} are filled from params in order. The path doubles as the assertion
	 * message, so a failure names the endpoint.
	 */
	private <T> T get(String path, Class<T> type, Object... params) {
		ResponseEntity<T> response = rest.exchange(url(path), HttpMethod.GET, new HttpEntity<>(auth()), type, params);
		assertEquals(HttpStatus.OK, response.getStatusCode(), path);
		return response.getBody();
	}

	private void post(String path, Object body) {
		assertEquals(HttpStatus.OK, rest.exchange(url(path), HttpMethod.POST, new HttpEntity<>(body, auth()), String.class)
				.getStatusCode(), path);
	}

	@Test
	void rolesAreSavedListedAndDeleted() {
		// The role is saved with an empty application list. Searching by Viewers is what makes the
		// list hold exactly one role here and none after the delete.
		post("/role/saveOrUpdate", Map.of("roleName", "Viewers", "showViewOption", true, "mappedApplications", List.of()));
		List<Map<String, Object>> roles = get("/role/getRoleList?skip=0&limit=10&searchRole=Viewers", List.class);
		assertEquals(1, roles.size());
		String roleId = (String) roles.get(0).get("roleId");
		assertEquals("Viewers", get("/role/getRole?roleId={id}", Map.class, roleId).get("roleName"));
		assertTrue(get("/role/checkDuplicateRoleName?roleName=Viewers", Boolean.class));
		assertTrue(get("/role/getRoleListCount", Integer.class) >= 1);
		assertNotNull(get("/role/getUnmappedApplicationsRole?roleId={id}", List.class, roleId));
		// deleteRole is reached by GET and answers a map whose deleteAccess flag must be TRUE.
		assertEquals(Boolean.TRUE, get("/role/deleteRole?roleId={id}", Map.class, roleId).get("deleteAccess"));
		assertEquals(0, get("/role/getRoleList?skip=0&limit=10&searchRole=Viewers", List.class).size());
	}

	@Test
	void usersAreSavedSignInAndAreDeleted() {
		post("/user/saveOrUpdate", Map.of("userName", "clerk", "password", "clerk-pass", "email", "clerk@example.org",
				"isPasswordChanged", true, "userRoleMap", List.of(), "mappedApplications", List.of()));
		// Unlike the role check, which answers a boolean, the duplicate-user check answers a
		// message string.
		assertEquals("UserName already exists", get("/user/checkDuplicateUserName?userName=clerk", String.class));
		List<Map<String, Object>> users = get("/user/getUserList?skip=0&limit=10&searchUser=clerk", List.class);
		assertEquals(1, users.size());
		String userId = (String) users.get(0).get("userId");
		assertEquals("clerk@example.org", get("/user/getUser?userId={id}", Map.class, userId).get("email"));
		// Signing in with the password just saved must produce a non-null result.
		assertNotNull(login("clerk", "clerk-pass"));

		get("/user/deleteUser?userId={id}", String.class, userId);
		// After deleteUser, the same credentials sent without auth headers must be refused with
		// 400.
		assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity(url("/auth/login?userName=clerk&password=clerk-pass"), Map.class)
				.getStatusCode());
	}

	@Test
	void aUserWithoutRolesIsSavedListedWithEmailAndListsDocuments() {
		// This map has no userRoleMap key, so it covers a user saved without roles.
		post("/user/saveOrUpdate", Map.of("userName", "typist", "password", "typist-pass", "email", "typist@example.org",
				"isPasswordChanged", true, "mappedApplications", List.of()));
		List<Map<String, Object>> users = get(
				"/user/getUserList?skip=0&limit=10&searchUser=typist&sortField=userName&sortDirection=asc&totalItems=10", List.class);
		assertEquals("typist@example.org", users.get(0).get("email"));
		HttpHeaders typist = new HttpHeaders();
		// The listing is sent with the new user's own bearer token instead of the admin's headers,
		// so it shows that a user without roles can still list documents.
		typist.setBearerAuth(login("typist", "typist-pass"));
		assertEquals(HttpStatus.OK, rest.exchange(url("/listview/getList?skip=0&limit=10"), HttpMethod.POST,
				new HttpEntity<>(Map.of("searchValue", "", "filterVos", List.of()), typist), String.class).getStatusCode());
	}

	@Test
	void applicationAccountSignsInByItsApiToken() {
		// The token is created by the admin, then used alone as a bearer token. getLoggedInUser
		// must then report the account name given at creation.
		Map<?, ?> account = get("/document/createToken?name=scanner-app", Map.class);
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth((String) account.get("token"));
		ResponseEntity<Map> me = rest.exchange(url("/auth/getLoggedInUser"), HttpMethod.GET, new HttpEntity<>(headers), Map.class);
		assertEquals("scanner-app", me.getBody().get("userName"));
	}
}
