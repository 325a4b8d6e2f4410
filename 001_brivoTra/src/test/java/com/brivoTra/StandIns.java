package com.brivoTra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-ins of stubs/ that the tests need, each started once per JVM as a source-file program run by
 * this JVM's java on the tests' class path, on the port AppTestBase names in the program's settings;
 * they stop when the JVM exits.
 */
final class StandIns {

	private static Path graphMailFolder;

	private static final Set<String> STARTED = new HashSet<>();

	private StandIns() {
	}

	/** stubs/graphmail on the port; answers the folder it keeps each message in. */
	static synchronized Path graphMail(int port) {
		if (graphMailFolder == null) {
			try {
				Path folder = Files.createTempDirectory("graphmail");
				start("GraphMailStub", "stubs/graphmail/GraphMailStub.java", List.of(), String.valueOf(port), folder.toString());
				graphMailFolder = folder;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return graphMailFolder;
	}

	/** stubs/highlight on the port. */
	static void highlight(int port) {
		startOnce("HighlightHost", "stubs/highlight/src/main/java/stubs/highlight/HighlightHost.java",
				List.of("-Dhighlight.port=" + port));
	}

	/** stubs/lowcode on the port, answering the value lists kept in its folder. */
	static void lowcode(int port) {
		startOnce("LowcodeStub", "stubs/lowcode/LowcodeStub.java", List.of(), String.valueOf(port),
				Path.of("..", "stubs/lowcode").toAbsolutePath().normalize().toString());
	}

	/** stubs/converter against the MongoDB at the address and the Kafka broker of environment.properties. */
	static void converter(String mongoUri) {
		startOnce("ConverterHost", "stubs/converter/src/main/java/stubs/converter/ConverterHost.java",
				List.of("-Dspring.data.mongodb.uri=" + mongoUri));
	}

	private static synchronized void startOnce(String name, String source, List<String> options, String... args) {
		if (!STARTED.contains(name)) {
			try {
				start(name, source, options, args);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			STARTED.add(name);
		}
	}

	private static void start(String name, String source, List<String> options, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(options);
		command.add(Path.of("..", source).toAbsolutePath().normalize().toString());
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.startsWith(name + " listening")) {
			process.destroy();
			throw new IOException(name + " did not start: " + line);
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
					// one line a call
				}
			} catch (IOException e) {
				// stopped
			}
		});
		drain.setDaemon(true);
		drain.start();
	}
}
