/*
 * Starts Adobe's S3Mock (com.adobe.testing:s3mock, a server of the Amazon S3 API) for the S3 storage of
 * 001_brivoTra (com.brivoTra, S3BucketDaoImpl; database.type 4). S3Mock adds its plain-HTTP connector
 * on every address; this launcher only puts all its connectors on 127.0.0.1.
 *
 * Run: mvn -q -f stubs/s3/pom.xml compile exec:java
 * Settings (in the pom, or -D on the command line): s3.port (default 9090), s3.bucket (the bucket made
 * at start, default brivotra), s3.root (the folder the objects are kept in while it runs, default stubs/s3/target/s3-root).
 * Any access key and secret key are taken.
 */
package stubs.s3;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

import com.adobe.testing.s3mock.S3MockApplication;

public class S3Host {

	public static void main(String[] args) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("spring.main.sources", LoopbackOnly.class.getName());
		properties.put("server.address", "127.0.0.1");
		S3MockApplication.start(properties, args);
	}

	@Configuration
	static class LoopbackOnly {

		@Bean
		@Order(Ordered.LOWEST_PRECEDENCE)
		WebServerFactoryCustomizer<JettyServletWebServerFactory> loopbackConnectors() {
			return factory -> factory.addServerCustomizers(server -> {
				for (Connector connector : server.getConnectors()) {
					if (connector instanceof ServerConnector) {
						((ServerConnector) connector).setHost("127.0.0.1");
					}
				}
			});
		}
	}
}
