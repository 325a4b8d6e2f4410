/*
 * Drives the OAuth2 authorization-code sign-in end to end with java.net.http, reading each
 * redirect by hand as a browser would follow it. The program sends the browser to the sign-in host
 * on port 8090, and a form post there answers a code. The callback, sent with the cookies saved
 * earlier, signs the session in, and /oAuth/login-via-azure then answers a token that
 * /auth/getLoggedInUser must map to the admin. The sign-in host is a separate java process,
 * started before the tests and destroyed after them, unless something already listens on that
 * port.
 */
package com.brivoTra.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoTra.AppTestBase;

import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The Azure sign-in through stubs/oauth2/AzureSignIn.java (started here unless one already runs on
 * 127.0.0.1:8090, the address environment.properties names), as a browser would go through it.
 */
class OAuthLoginTest extends AppTestBase {

	/**
	 * Stays null when a host was already listening, so stopSignInHost leaves alone a host it did
	 * not start.
	 */
	private static Process signInHost;

	/**
	 * A client made by newHttpClient() does not follow redirects, so each Location header can be
	 * read and acted on step by step.
	 */
	private final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void startSignInHost() throws Exception {
		if (listening()) {
			return;
		}
		signInHost = new ProcessBuilder("java", "../stubs/oauth2/AzureSignIn.java", "8090").inheritIO().start();
		// Polls every 500 ms for up to 60 tries, about 30 seconds; if the port never opens, the
		// test goes on and fails at its first request to the host.
		for (int i = 0; i < 60 && !listening(); i++) {
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopSignInHost() {
		if (signInHost != null) {
			signInHost.destroy();
		}
	}

	/**
	 * A successful TCP connect to port 8090 counts as listening; any exception, such as a refused
	 * connection, counts as not listening.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 8090)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void azureSignInAnswersTheTokenOfTheUserFoundByEmail() throws Exception {
		adminToken();
		// 1. the program sends the browser to the sign-in page, keeping its request in a cookie
		HttpResponse<String> start = send(HttpRequest.newBuilder(URI.create(url("/oauth2/authorization/azure"))));
		// The redirect target carries the state parameter, which the sign-in form below must echo
		// back.
		String authorize = start.headers().firstValue("Location").get();
		// Step 3 sends these cookies back; without them the callback has no stored request to
		// match its state against.
		String requestCookie = cookies(start);
		// 2. the user signs in on the stand-in's page, which sends the browser back with a code
		String form = "name=" + ADMIN + "&email=" + URLEncoder.encode("admin@example.org", StandardCharsets.UTF_8)
				+ "&state=" + UriComponentsBuilder.fromUriString(authorize).build().getQueryParams().getFirst("state")
				+ "&redirect_uri=" + url("/login/oauth2/code/");
		HttpResponse<String> signedIn = send(HttpRequest.newBuilder(URI.create(authorize))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
		MultiValueMap<String, String> callback = UriComponentsBuilder.fromUriString(signedIn.headers().firstValue("Location").get())
				.build().getQueryParams();
		// 3. the callback signs the session in and ends at /oAuth/login-via-azure
		HttpResponse<String> done = send(HttpRequest.newBuilder(URI.create(url("/login/oauth2/code/?code="
				+ callback.getFirst("code") + "&state=" + callback.getFirst("state")))).header("Cookie", requestCookie));
		// The callback must redirect to exactly this address, and the cookies it sets carry the
		// signed-in session into the next request.
		assertEquals(url("/oAuth/login-via-azure"), done.headers().firstValue("Location").get());
		HttpResponse<String> token = send(HttpRequest.newBuilder(URI.create(url("/oAuth/login-via-azure")))
				.header("Cookie", cookies(done)));

		HttpHeaders headers = new HttpHeaders();
		// The body of /oAuth/login-via-azure is the bare token, used here as the bearer value.
		headers.setBearerAuth(token.body());
		assertEquals(ADMIN, rest.exchange(url("/auth/getLoggedInUser"), HttpMethod.GET, new HttpEntity<>(headers), java.util.Map.class)
				.getBody().get("userName"));
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Keeps only the name=value part of each Set-Cookie header, dropping the attributes after the
	 * first ';', and joins the parts with '; '. For example, 'a=1; Path=/' and 'b=2' give 'a=1;
	 * b=2'.
	 */
	private static String cookies(HttpResponse<?> response) {
		List<String> set = response.headers().allValues("Set-Cookie");
		return set.stream().map(c -> c.split(";", 2)[0]).collect(Collectors.joining("; "));
	}
}
