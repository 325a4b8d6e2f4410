package com.brivoTra.models;

/**
 * The signed-in user of the request in hand. MongoUserDetailsService and CustomOAuth2UserService
 * set it while the request is authenticated; it is kept per thread and cleared when the request ends.
 */
public class LoginUserContextHolder {

	private static final ThreadLocal<String> LOGGED_IN_USER_ID = new ThreadLocal<>();

	private static final ThreadLocal<String> LOGGED_IN_USER_NAME = new ThreadLocal<>();

	private LoginUserContextHolder() {
	}

	public static void setLoggedInUserID(String userId) {
		LOGGED_IN_USER_ID.set(userId);
	}

	public static void setLoggedInUserName(String userName) {
		LOGGED_IN_USER_NAME.set(userName);
	}

	public static String getAppUserID() {
		return LOGGED_IN_USER_ID.get();
	}

	public static String getAppUserName() {
		return LOGGED_IN_USER_NAME.get();
	}

	public static void clear() {
		LOGGED_IN_USER_ID.remove();
		LOGGED_IN_USER_NAME.remove();
	}
}
