package com.brivoTra;

import com.brivoTra.models.Users;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * The program as it starts, on a port of its own, against an in-process MongoDB stand-in that lives
 * as long as the test JVM, so every test class shares one context. The port is fixed before the
 * start because backend.url, the OAuth2 callback address, must name it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class AppTestBase {

	protected static final int PORT = freePort();

	private static final InetSocketAddress MONGO_ADDRESS = startMongo();

	protected static final String ADMIN = "admin";

	protected static final String ADMIN_PASSWORD = "admin-pass";

	private static String adminToken;

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	protected MongoTemplate mongo;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) {
		registry.add("server.port", () -> PORT);
		registry.add("backend.url", () -> "http://127.0.0.1:" + PORT + "/");
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/documentViewer");
		String work = "target/test-work/";
		registry.add("convertion.path", () -> work + "convertion/");
		registry.add("preview.path", () -> work + "preview/");
		registry.add("bulkupload.file.path", () -> work + "bulkupload/");
		registry.add("storage.url", () -> work + "storage/");
		registry.add("process.output.path", () -> work + "processed/");
	}

	private static final int GRAPH_MAIL_PORT = freePort();

	private static final int HIGHLIGHT_PORT = freePort();

	private static final int LOWCODE_PORT = freePort();

	/** The mail (Azure token + Graph) and text-highlight addresses name stand-ins that start on first use. */
	@DynamicPropertySource
	static void standInSettings(DynamicPropertyRegistry registry) {
		registry.add("azure.mail.login.url", () -> "http://127.0.0.1:" + GRAPH_MAIL_PORT + "/");
		registry.add("azure.mail.graph.url", () -> "http://127.0.0.1:" + GRAPH_MAIL_PORT + "/");
		registry.add("highlight.url", () -> "http://127.0.0.1:" + HIGHLIGHT_PORT + "/highlight");
		registry.add("lowcodeUrl", () -> "http://127.0.0.1:" + LOWCODE_PORT);
	}

	/** Starts stubs/graphmail (once) and answers the folder where it keeps each message it receives. */
	protected static Path graphMailFolder() {
		return StandIns.graphMail(GRAPH_MAIL_PORT);
	}

	/** Starts stubs/highlight (once). */
	protected static void startHighlight() {
		StandIns.highlight(HIGHLIGHT_PORT);
	}

	/** Starts stubs/lowcode (once): the value lists of its folder, the token of environment.properties. */
	protected static void startLowcode() {
		StandIns.lowcode(LOWCODE_PORT);
	}

	/** Starts stubs/converter (once) against the tests' MongoDB. */
	protected static void startConverter() {
		StandIns.converter("mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/documentViewer");
	}

	private static InetSocketAddress startMongo() {
		MongoServer server = new MongoServer(new StatsBackend());
		server.bind("127.0.0.1", 0);
		return server.getLocalAddress();
	}

	/** The in-memory backend; dbStats also answers fsUsedSize and fsTotalSize as MongoDB does (the dashboard divides them). */
	private static class StatsBackend extends MemoryBackend {

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
			Document result = super.handleCommand(channel, databaseName, command, query);
			if ("dbstats".equalsIgnoreCase(command)) {
				File folder = new File(".").getAbsoluteFile();
				result.put("fsTotalSize", (double) folder.getTotalSpace());
				result.put("fsUsedSize", (double) (folder.getTotalSpace() - folder.getUsableSpace()));
			}
			return result;
		}
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + PORT + path;
	}

	/**
	 * Signs in through /auth/login and answers the access token.
	 */
	protected String login(String userName, String password) {
		Map<?, ?> response = rest.getForObject(url("/auth/login?userName={u}&password={p}"), Map.class, userName, password);
		return (String) response.get("accessToken");
	}

	/**
	 * The admin user is stored once as the README's first step stores it: a BCrypt hash, isAdminUser set.
	 */
	protected String adminToken() {
		if (adminToken == null) {
			Users admin = new Users();
			admin.setUsername(ADMIN);
			admin.setPassword(new BCryptPasswordEncoder().encode(ADMIN_PASSWORD));
			admin.setEmail("admin@example.org");
			admin.setIsAdminUser(true);
			mongo.save(admin);
			adminToken = login(ADMIN, ADMIN_PASSWORD);
		}
		return adminToken;
	}

	protected HttpHeaders auth() {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(adminToken());
		return headers;
	}
}
