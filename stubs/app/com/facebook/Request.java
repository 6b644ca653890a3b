/*
 * Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt here): the "me" request
 * answers on the main thread with the session's account, or null when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Takes the user from the session at once; the SDK fetches it from the Graph API.
	 */
	public void executeAsync() {
		final GraphUser user = session.isOpened() ? session.user : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
