/*
 * Entry screen with three ways in: Facebook, registration through Registro, and email login
 * through LoginEmail. When started with the ACTION_LOGOUT extra, it clears the stored credentials
 * and closes any Facebook session. The Facebook path opens an active session and fetches the user
 * with a Graph "me" request. It then passes the id and names to
 * ConnectionManager.doRegisterOrLoginFb with this activity as callback. onConnectionOK saves
 * idUser and opens FragmentLayout, and onActivityResult forwards results to the active session so
 * the Facebook login flow can complete.
 */
package com.fenrolix.playtoride;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSelection extends Activity implements ConnectionCallback {

	private LinearLayout btnEmail;
	private LinearLayout btnFacebook;
	private LinearLayout btnUser;
	private TextView tvEULA;

	/**
	 * Set only in onClickLogin; the connection callbacks check it for null before dismissing.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_selection);

		SharedPreferences prefs = getSharedPreferences(
				P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		this.tvEULA = (TextView) findViewById(R.id.tvEULA);
		this.btnFacebook = (LinearLayout) findViewById(R.id.btnFacebook);
		this.btnEmail = (LinearLayout) findViewById(R.id.btnEmail);
		this.btnUser = (LinearLayout) findViewById(R.id.btnUser);

		String text = getString(R.string.loginselection_eula);
		this.tvEULA.setText(Html.fromHtml(text));
		this.tvEULA.setClickable(true);
		this.tvEULA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.url_eula)));
				startActivity(intent);
			}
		});

		// Makes the Facebook SDK include access tokens in its log output.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		this.btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickLogin();
			}
		});

		// Logout overwrites the keys with empty strings and idUser -1 instead of removing them,
		// then closes any Facebook session.
		if (this.getIntent().hasExtra(P2RConstants.ACTION_LOGOUT)) {			
			SharedPreferences.Editor mEditor = prefs.edit();						
			mEditor.putString("user", "");
			mEditor.putString("pass", "");
			mEditor.putInt("idUser", -1);
			mEditor.commit();

			callFacebookLogout(this);
			Log.i("p2r", "logout");
		}

		this.btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each button finishes this activity after starting the next one; LoginEmail's
				// back handler starts this screen again.
				startActivity(new Intent(LoginSelection.this, Registro.class));
				finish();
			}
		});

		this.btnUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(LoginSelection.this, LoginEmail.class));
				finish();
			}
		});
	}

	/**
	 * An existing session is closed only if not already closed. With no session, one is created,
	 * made active, and then closed and cleared, so cached token information is wiped either way.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(context);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}

	private void onClickLogout() {
		callFacebookLogout(this);
	}

	/**
	 * The spinner is dismissed later by onConnectionOK, onConnectionKO, or the CLOSED_LOGIN_FAILED
	 * branch of the session callback.
	 */
	private void onClickLogin() {
		pd = new ProgressDialog(this, R.style.MyDialog);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pd.show();
		callFacebookLogin(this);
	}

	public void callFacebookLogin(Activity activity) {
		// Logging out first makes each login open a new session rather than reuse a cached token.
		callFacebookLogout(this);
		// With allowLoginUI true the SDK may show its login screen; the callback runs on each
		// state change, and only an opened session triggers the "me" request.
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			public void call(Session session, SessionState state,
					Exception exception) {
				Log.i("p2r", "sessionstate: " + state.toString());
				if (session.isOpened()) {
					Log.i("p2r", "session opened");

					Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								public void onCompleted(GraphUser user,
										Response response) {
									// A null user ends here without contacting ConnectionManager.
									if (user != null) {
										Log.d("p2r", "(" + user.getId() + ") "
												+ user.getName());
										Log.i("p2r", user.asMap().toString());
										ConnectionManager cm = new ConnectionManager(LoginSelection.this);
										// The Facebook id arrives as a numeric string and is
										// parsed to a double, e.g. "1234567" becomes 1234567.0.
										cm.doRegisterOrLoginFb(LoginSelection.this, Double.parseDouble(user.getId()), user.getFirstName(), user.getLastName());
									}
								}
							}).executeAsync();
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					pd.dismiss();
					Log.i("p2r", "session not opened");
				}
			}
		});
	}

	/**
	 * The reply must hold profile.id; a parse failure routes to onConnectionKO before the commit,
	 * so no idUser is written.
	 */
	public void onConnectionOK(JSONObject returnedObject) {
		Log.i("p2r", "Login successful: " + returnedObject.toString());

		SharedPreferences
		.Editor mEditor = getSharedPreferences(P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
		.edit();
		JSONObject data;
		try {
			data = returnedObject.getJSONObject("profile");
			int idUser = data.getInt("id");
			mEditor.putInt("idUser", idUser);
		} catch (JSONException e) {
			e.printStackTrace();
			onConnectionKO(returnedObject);
			return;
		}

		mEditor.commit();
		if(pd != null)
			pd.dismiss();
		startActivity(new Intent(this, FragmentLayout.class));
		finish();
	}

	/**
	 * Only closes the spinner and shows no message, leaving the user on this screen to try again.
	 */
	public void onConnectionKO(JSONObject returnedObject) {
		if(pd != null)
			pd.dismiss();
	}

	/*
	 * The following methods handle the Activity lifecycle events
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the active session finish the Facebook login UI; a session exists here once
		// callFacebookLogin or callFacebookLogout has run.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
