/*
 * Sets up STOMP over WebSocket: clients connect at "/back" from any origin, using Tomcat's upgrade
 * strategy. Destinations under "/app" go to application handlers, and the in-memory simple broker
 * relays "/topic" destinations, the ones WSSender publishes to.
 */
package datamaster.dmViewer.websockets;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.server.standard.TomcatRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@SuppressWarnings( "NullableProblems" )
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
  public void registerStompEndpoints( StompEndpointRegistry registry ) {
    registry.addEndpoint( "/back" ).setHandshakeHandler( new DefaultHandshakeHandler( new TomcatRequestUpgradeStrategy() ) ).setAllowedOrigins( "*" );
  }

  public void configureMessageBroker( MessageBrokerRegistry config ) {
    config.setApplicationDestinationPrefixes( "/app" );
    config.enableSimpleBroker( "/topic" );
  }

  public void configureWebSocketTransport( WebSocketTransportRegistration registry ) {
    // Incoming messages may reach 10,000,000 bytes and the outgoing buffer 20,000,000 bytes, and a
    // send may take up to 60,000 ms; a session that exceeds the send limits is closed.
    registry.setMessageSizeLimit( 10000000 );
    registry.setSendBufferSizeLimit( 20000000 );
    registry.setSendTimeLimit( 60000 );
  }
}
