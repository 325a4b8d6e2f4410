/*
 * Stand-in for Azure AD's sign-in (the OAuth2 authorization-code flow that 001_brivoTra's
 * OAuth2Config registers as "azure"). Not Azure AD: it checks no password; whoever opens the page
 * types the name and e-mail to sign in with, and 001_brivoTra then looks the user up by that e-mail.
 * (The OpenID Connect test server mock-oauth2-server refuses authorize requests without the
 * "openid" scope, and the program asks for "User.Read" alone, so it can't stand in here.)
 *
 * Run: java stubs/oauth2/AzureSignIn.java [port]          (default 8090, on 127.0.0.1)
 * Addresses: /azure/authorize (page and form), /azure/token, /azure/userinfo
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AzureSignIn {

	/** Codes and access tokens handed out, each with the signed-in name and e-mail. */
	private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/azure/authorize", AzureSignIn::authorize);
		server.createContext("/azure/token", AzureSignIn::token);
		server.createContext("/azure/userinfo", AzureSignIn::userInfo);
		server.start();
		System.out.println("AzureSignIn listening on 127.0.0.1:" + port);
	}

	private static void authorize(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod())) {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String page = "<html><body><h3>Sign in</h3><form method='post'>"
					+ "Name <input name='name'><br>E-mail <input name='email'><br>"
					+ "<input type='hidden' name='state' value='" + html(q.get("state")) + "'>"
					+ "<input type='hidden' name='redirect_uri' value='" + html(q.get("redirect_uri")) + "'>"
					+ "<button>Sign in</button></form></body></html>";
			answer(ex, 200, "text/html", page);
			return;
		}
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[]{f.get("name"), f.get("email")});
		ex.getResponseHeaders().add("Location", f.get("redirect_uri") + "?code=" + code + "&state="
				+ URLEncoder.encode(f.getOrDefault("state", ""), StandardCharsets.UTF_8));
		answer(ex, 302, "text/plain", "");
	}

	private static void token(HttpExchange ex) throws IOException {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] user = f.get("code") == null ? null : codes.remove(f.get("code"));
		if (user == null) {
			answer(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		answer(ex, 200, "application/json", "{\"access_token\":\"" + token
				+ "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"User.Read\"}");
	}

	private static void userInfo(HttpExchange ex) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		String[] user = header == null ? null : tokens.get(header.replaceFirst("(?i)^Bearer ", ""));
		if (user == null) {
			answer(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		answer(ex, 200, "application/json", "{\"sub\":\"" + json(user[1]) + "\",\"name\":\"" + json(user[0])
				+ "\",\"email\":\"" + json(user[1]) + "\"}");
	}

	private static Map<String, String> form(String text) {
		Map<String, String> res = new HashMap<>();
		if (text == null) return res;
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) res.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return res;
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
	}

	private static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
		if (status != 302) ex.getResponseBody().write(bytes);
		ex.close();
	}
}
