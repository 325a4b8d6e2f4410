/*
 * Defines the single OAuth2 client registration used for login and publishes it through an
 * in-memory repository bean. Client id, secret, tenant and backend URL are required properties.
 * The endpoint URIs have defaults, and the authorization and token defaults are built from the
 * tenant id.
 */
package com.brivoTra.configurations;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

@Configuration
public class OAuth2Config {
	@Value("${oauth-tenant-id}")
    private String tenantid;
	@Value("${oauth-client-id}")
    private String clientid;
	@Value("${oauth-client-secret}")
    private String clientSecret;
	@Value("${backend.url}")
    private String backendUrl;
	/**
	 * The nested placeholder means that setting only the tenant id is enough to point this default
	 * at the right tenant.
	 */
	@Value("${oauth-authorization-uri:https://login.microsoftonline.com/${oauth-tenant-id}/oauth2/v2.0/authorize}")
    private String authorizationUri;
	@Value("${oauth-token-uri:https://login.microsoftonline.com/${oauth-tenant-id}/oauth2/v2.0/token}")
    private String tokenUri;
	@Value("${oauth-user-info-uri:https://graph.microsoft.com/oidc/userinfo}")
    private String userInfoUri;
	@Value("${oauth-jwk-set-uri:https://login.microsoftonline.com/discovery/v2.0/keys}")
    private String jwkSetUri;


	@Bean
	public InMemoryClientRegistrationRepository clientRegistrationRepository() {
		return new InMemoryClientRegistrationRepository(clientRegistration());
	}



	private ClientRegistration clientRegistration() {
		// BASIC sends the client id and secret in an HTTP Basic header when exchanging the code at
		// the token endpoint.
		return  ClientRegistration.withRegistrationId("azure")
                .clientId(clientid)
                .clientSecret(clientSecret)
                .clientAuthenticationMethod(ClientAuthenticationMethod.BASIC)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUriTemplate(backendUrl + "login/oauth2/code/")
                .scope("User.Read")
				.authorizationUri(authorizationUri)
                .tokenUri(tokenUri)
				.userInfoUri(userInfoUri)
                .userNameAttributeName("name")
				.jwkSetUri(jwkSetUri)
                .build();
	}
}
