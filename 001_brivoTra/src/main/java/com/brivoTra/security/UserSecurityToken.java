package com.brivoTra.security;

/**
 * The credentials of an application account that its API token carries.
 */
public class UserSecurityToken {

	private final String userName;

	private final String password;

	public UserSecurityToken(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
