/*
 * Stand-in for the MongoDB server that 001_brivoTra (com.brivoTra) keeps its data and GridFS files in
 * (spring.data.mongodb.uri). Not MongoDB: mongo-java-server speaks the wire protocol and keeps
 * everything in memory, so data is gone when it stops.
 *
 * Run: mvn -q -f stubs/mongo/pom.xml compile exec:java
 * Settings: -Dmongo.host (default 127.0.0.1), -Dmongo.port (default 27017; 0 takes a free one).
 * The first line printed is "MongoHost listening on <host>:<port>".
 *
 * dbStats also answers fsUsedSize and fsTotalSize (the dashboard divides them), read from the
 * file system of the working directory as MongoDB reads them from that of its data folder.
 */
package stubs.mongo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoHost {

	public static void main(String[] args) throws InterruptedException {
		String host = System.getProperty("mongo.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("mongo.port", "27017"));

		MongoServer server = new MongoServer(new StatsBackend());
		server.bind(host, port);
		InetSocketAddress address = server.getLocalAddress();
		System.out.println("MongoHost listening on " + address.getHostString() + ":" + address.getPort());

		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.shutdownNow();
			stopped.countDown();
		}));
		stopped.await();
	}

	/** The in-memory backend, with the file-system sizes in dbStats. */
	static class StatsBackend extends MemoryBackend {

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
}
