/*
 * Lets a user sign in with an email and password. On tap it shows a spinner, stores the email and
 * an MD5 hex digest of the password in the shared preferences, and asks ConnectionManager to log
 * in with this activity as the ConnectionCallback. The result arrives in onConnectionOK or
 * onConnectionKO, and both dismiss the spinner created in the click handler, so they depend on a
 * login having been started first. On success the profile id is saved as "idUser" and
 * FragmentLayout opens; back returns to LoginSelection.
 */
package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEmail extends SherlockActivity implements ConnectionCallback {
	private LinearLayout btnEntrar;
	private EditText edtEmail;
	private EditText edtPass;
	/**
	 * Created only in the login click handler; both connection callbacks dismiss it without a null
	 * check.
	 */
	private ProgressDialog pd;
	private TextView tvRememberPassword;
	private SharedPreferences prefs;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_email);
		this.prefs = this.getSharedPreferences(
				P2RConstants.SHARED_PREFERENCES, MODE_PRIVATE);
		this.edtEmail = (EditText) findViewById(R.id.edtEmail);
		this.edtEmail.setFocusable(true);
		this.edtPass = (EditText) findViewById(R.id.edtContrasena);
		this.edtPass.setFocusable(true);
		this.edtPass.setTypeface(Typeface.DEFAULT);
		this.edtPass.setTransformationMethod(new PasswordTransformationMethod());
		this.btnEntrar = (LinearLayout) findViewById(R.id.btnLogin);
		this.tvRememberPassword = (TextView) findViewById(R.id.tvRememberPassword);
		fillRememberPassword();
		initActionBar();
		this.btnEntrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pd = new ProgressDialog(LoginEmail.this,
						R.style.MyDialog);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				pd.show();
				SharedPreferences.Editor mEditor = prefs.edit();
				String pass = edtPass.getText().toString();
				// If hashing throws, passMD5 stays empty, "pass" is not written, and doLogin is
				// still called with the empty value.
				String passMD5 = "";
				String email = edtEmail.getText().toString();
				// The email is stored before the server answers, so it stays saved even when login
				// fails.
				mEditor.putString("user", email);
				try {
					byte[] bytesOfMessage = pass.getBytes("UTF-8");

					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] theDigest = md.digest(bytesOfMessage);
					// MD5 always yields 16 bytes, which Functions.toHexadecimal turns into the
					// string both stored under "pass" and sent to the server.
					passMD5 = Functions.toHexadecimal(theDigest);
					mEditor.putString("pass", passMD5);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				// commit writes synchronously, so the preferences hold the new credentials before
				// the request starts.
				mEditor.commit();

				ConnectionManager cm = new ConnectionManager(LoginEmail.this);
				boolean loginreturnvalue = cm.doLogin(LoginEmail.this, passMD5,
						email);
				// A false return from doLogin is treated as having no connection: the spinner is
				// closed here and the no_connection alert is shown.
				if (!loginreturnvalue) {
					pd.dismiss();
					AlertDialog.Builder ad = new AlertDialog.Builder(
							LoginEmail.this);
					ad.setTitle(getString(R.string.title_activity_login_email))
							.setMessage(getString(R.string.no_connection))
							.create().show();
				}
			}
		});
	}

	/**
	 * Back restarts the login selection screen, and finish removes this one from the stack.
	 */
	public void onBackPressed() {
		startActivity(new Intent(this, LoginSelection.class));
		finish();
	}

	public void onConnectionOK(JSONObject returnedObject) {
		Log.i("p2r", "Login successful: " + returnedObject.toString());
		this.pd.dismiss();
		SharedPreferences prefs = this.getSharedPreferences(
				P2RConstants.SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();
		JSONObject data;
		try {
			// Expects a reply shaped like {"profile": {"id": 42}}; a missing key or a non-integer
			// id goes to onConnectionKO, so the user sees the failure alert.
			data = returnedObject.getJSONObject("profile");
			int idUser = data.getInt("id");
			mEditor.putInt("idUser", idUser);
		} catch (JSONException e) {
			e.printStackTrace();
			onConnectionKO(returnedObject);
			return;
		}

		// The commit runs only after the id parsed, so a failed parse leaves the stored idUser
		// unchanged.
		mEditor.commit();
		startActivity(new Intent(this, FragmentLayout.class));
		finish();
	}

	public void onConnectionKO(JSONObject returnedObject) {
		this.pd.dismiss();
		Log.i("p2r", "Login failed: " + returnedObject.toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.loginemail_alert_title))
				.setMessage(getString(R.string.loginemail_koalert_message))
				.create().show();
	}

	/**
	 * Html.fromHtml renders markup in the string resource, and a tap opens url_rememberpass
	 * through ACTION_VIEW, usually in the browser.
	 */
	public void fillRememberPassword() {
		String text = getString(R.string.loginemail_rememberpassword);
		this.tvRememberPassword.setText(Html.fromHtml(text));
		this.tvRememberPassword.setClickable(true);
		this.tvRememberPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.url_rememberpass)));
				startActivity(intent);
			}
		});
	}

	/**
	 * An empty title and an invisible icon leave only the custom background in the action bar.
	 */
	private void initActionBar() {
		getSupportActionBar().setIcon(R.drawable.invisible_icon);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_background));
	}

}
