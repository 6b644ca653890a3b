package com.fenrolix.playtoride;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's web service. Each call returns false at once when there is no network;
 * otherwise it posts its form off the main thread and the listener gets the service's JSON answer
 * on the main thread: onConnectionOK when the service accepts, onConnectionKO when it refuses or
 * can't be reached.
 */
public class ConnectionManager {

	private static final String SERVICE_URL = "http://service.example/";

	private Context context;

	public ConnectionManager(Context context) {
		this.context = context;
	}

	public boolean doLogin(ConnectionCallback listener, String passMD5, String email) {
		return send(listener, "login.php", "email=" + encode(email) + "&pass=" + encode(passMD5));
	}

	public boolean doRegister(ConnectionCallback listener, String name, String surname, String email,
			String passMD5, String city, String country, String bike) {
		return send(listener, "register.php", "name=" + encode(name) + "&surname=" + encode(surname)
				+ "&email=" + encode(email) + "&pass=" + encode(passMD5) + "&city=" + encode(city)
				+ "&country=" + encode(country) + "&bike=" + encode(bike));
	}

	public boolean doRegisterOrLoginFb(ConnectionCallback listener, double facebookId, String firstName,
			String lastName) {
		return send(listener, "loginfb.php", "facebookid=" + (long) facebookId + "&name=" + encode(firstName)
				+ "&surname=" + encode(lastName));
	}

	public boolean getProfile(ConnectionCallback listener, int idUser) {
		return send(listener, "profile.php", "id=" + idUser);
	}

	public boolean uploadActivity(ConnectionCallback listener, Activity activity) {
		return send(listener, "upload.php", activity.toUrlParameters(context));
	}

	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private boolean send(ConnectionCallback listener, String endpoint, String parameters) {
		if (!isConnected()) {
			return false;
		}
		new RequestTask(listener, SERVICE_URL + endpoint, parameters).execute();
		return true;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static class RequestTask extends AsyncTask<Void, Void, JSONObject> {

		private ConnectionCallback listener;
		private String url;
		private String parameters;
		private boolean accepted = false;

		public RequestTask(ConnectionCallback listener, String url, String parameters) {
			this.listener = listener;
			this.url = url;
			this.parameters = parameters;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(parameters.getBytes("UTF-8"));
				out.close();

				int responseCode = con.getResponseCode();
				Log.d("p2r", "POST " + url + " : " + responseCode);
				InputStream body = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(body, "UTF-8"));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					response.append(line);
				}
				in.close();

				JSONObject json = new JSONObject(response.toString());
				accepted = responseCode == HttpURLConnection.HTTP_OK && !json.has("error");
				return json;
			} catch (Exception e) {
				e.printStackTrace();
				return error(e.toString());
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (accepted) {
				listener.onConnectionOK(result);
			} else {
				listener.onConnectionKO(result);
			}
		}

		private static JSONObject error(String message) {
			JSONObject json = new JSONObject();
			try {
				json.put("error", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
	}
}
