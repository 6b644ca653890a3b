/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). The account that
 * signs in is the one given to setAccount by whoever runs the app (a test or the start); with none,
 * opening a session fails as a cancelled sign-in does.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.model.GraphUser;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static GraphUser account;

	private SessionState state = SessionState.CREATED;
	GraphUser user;

	public Session(Context context) {
	}

	public static void setAccount(GraphUser user) {
		account = user;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (account != null) {
			session.user = account;
			session.state = SessionState.OPENED;
		} else {
			session.state = SessionState.CLOSED_LOGIN_FAILED;
		}
		// Calls back at once and ignores allowLoginUI; the SDK calls back after its login flow.
		callback.call(session, session.state, null);
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		user = null;
		state = SessionState.CLOSED;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The SDK finishes a pending login here; this stub ignores the result.
		return false;
	}
}
