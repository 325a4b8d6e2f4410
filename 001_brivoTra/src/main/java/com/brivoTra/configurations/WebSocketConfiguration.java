/*
 * Sets up STOMP messaging: clients connect at the endpoint, send to /app destinations handled by
 * message-mapped methods, and subscribe to /topic destinations served by the broker.
 */
package com.brivoTra.configurations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket (SockJS fallback) at /socket; NotificationService pushes to
 * /topic/notification{userName} through the simple in-memory broker.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration implements WebSocketMessageBrokerConfigurer {

	@Autowired
	private EnvironmentProperties environmentProperties;

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {
		// The simple broker keeps its subscriptions in this process only, so separate instances do
		// not share them.
		registry.enableSimpleBroker("/topic");
		registry.setApplicationDestinationPrefixes("/app");
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		// The allowed origins setting is one comma-separated string split into one origin per
		// entry; spaces after the commas stay part of an origin.
		registry.addEndpoint("/socket").setAllowedOrigins(environmentProperties.getAllowedOrigins().split(","))
				.withSockJS();
	}
}
