// Stand-in for the Facebook SDK's AccessToken: names the signed-in account, never expires.
package com.facebook;

public class AccessToken {

	private static volatile AccessToken current;

	private final String userId;

	public AccessToken(String userId) {
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return false;
	}
}
