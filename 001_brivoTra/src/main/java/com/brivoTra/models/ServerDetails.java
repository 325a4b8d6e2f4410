package com.brivoTra.models;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Getter;
import lombok.Setter;

/**
 * A server the dashboard lists; its host, port and name are what /dashboard/ServerStatus checks.
 */
@Getter
@Setter
@Document(collection = "SERVER_DETAILS")
public class ServerDetails {
	private String serverName;
	private String host;
	private Integer port;
}
