/*
 * Starts the SFTP file server that 001_brivoTra (com.brivoTra, FileServerDaoImpl over JSch) stores
 * documents on when database.type is 1 or 2 (fileserver.connection.*). Not a stand-in: Apache MINA
 * SSHD's own SFTP subsystem, with one user and a folder served as the root "/".
 *
 * Run: mvn -q -f stubs/sftp/pom.xml compile exec:java
 * Settings: -Dsftp.host (default 127.0.0.1), -Dsftp.port (default 2222), -Dsftp.user and
 * -Dsftp.password (default brivotra / brivotra), -Dsftp.root (default stubs/sftp/target/root, set in the pom).
 * The first line printed is "SftpHost listening on <host>:<port>".
 */
package stubs.sftp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpHost {

	public static void main(String[] args) throws IOException, InterruptedException {
		String host = System.getProperty("sftp.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("sftp.port", "2222"));
		String user = System.getProperty("sftp.user", "brivotra");
		String password = System.getProperty("sftp.password", "brivotra");
		Path root = Paths.get(System.getProperty("sftp.root", "target/root")).toAbsolutePath();
		Files.createDirectories(root);

		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(host);
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("sftp-hostkey.ser")));
		server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
		System.out.println("SftpHost listening on " + host + ":" + server.getPort() + ", root " + root);

		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop(true);
			} catch (IOException e) {
				// stopping anyway
			}
			stopped.countDown();
		}));
		stopped.await();
	}
}
