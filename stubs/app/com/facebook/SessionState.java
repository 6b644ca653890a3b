/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt here).
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
