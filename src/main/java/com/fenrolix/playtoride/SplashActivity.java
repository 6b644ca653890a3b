/*
 * Decides the first screen after a one-second delay, based on the stored idUser and user
 * preferences. check sends users with no valid idUser to LoginSelection and others to
 * FragmentLayout. The exception is when the saved user text equals the numeric id: then
 * MancadaTask fetches the user from the server on a background thread. onUserRetrieved saves a
 * non-empty reply as user before going on, or goes to login if the reply is empty.
 */
package com.fenrolix.playtoride;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class SplashActivity extends android.app.Activity implements MancadaListener {
	
	/**
	 * Opened in onCreate; check and onUserRetrieved both need it set before they run.
	 */
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash2);
		
		// SharedPreferences
		prefs = getSharedPreferences(P2RConstants.SHARED_PREFERENCES, MODE_PRIVATE);
		
		
		// The Handler binds to the main thread's looper, so check runs on the UI thread once the
		// delay has passed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				check();				
			}
		}, 1000);
		
		
	}
	
	
	
	
	/**
	 * Indica si la cadena es un entero
	 */
	private static boolean isInteger(String s) {
	    boolean isValidInteger = false;
	    try
	    {
	       // Only the parse outcome matters; e.g. "42" gives true and "abc" false, and null also
	       // ends in NumberFormatException, so it gives false.
	       Integer.parseInt(s);

	       // s is a valid integer

	       isValidInteger = true;
	    }
	    catch (NumberFormatException ex)
	    {
	       // s is not an integer
	    }

	    return isValidInteger;
	}
	 
	
	/**
	 * Chequea si el usuario esta logeado
	 */
	private void check() {
		
		// Si el usuario esta logeado, vamos al "Home"
		if (prefs.contains("idUser") && prefs.getInt("idUser", -1) != -1) {
			
			int idUser = prefs.getInt("idUser", -1);
			String user = prefs.getString("user", "-1");
			Log.i("makemachine", String.format("Esta logueado. %d : %s", idUser, user)); // esta logeado...?
			
			// Example: idUser 42 with user "42" fetches the user, while user "abc" goes straight
			// on; a missing user defaults to "-1", which never equals an id that already passed
			// the -1 test, so it also goes to FragmentLayout.
			if (isInteger(user) && Integer.parseInt(user) == idUser) {
				// El "user" guardado es el id: se recupera el usuario del servidor
				fixMancada(idUser);				
			} else {
				Log.i("p2r", "idUser " + prefs.getInt("idUser", -1));
				gotoTrack();				
			}
			
		} else {
			gotoLogin();
		}
		
	}
	
	/**
	 * Voy al track
	 */
	public void gotoTrack() {
		Intent intent = new Intent(this, FragmentLayout.class);
		// The flags start the target in a fresh task without animation, and finish removes the
		// splash so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);		
		finish();
	}
	
	/**
	 * Voy al login
	 */
	public void gotoLogin() {
		// Same flags and finish as gotoTrack, but targets LoginSelection.
		Intent intent = new Intent(this, LoginSelection.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);		
		finish();
	}

	@Override
	public void onUserRetrieved(String user) {
		// An empty string is also what doInBackground returns on any exception, so network errors
		// lead to login.
		if(user.equals("")){
			// vamos al login
			gotoLogin(); 
		}else{
			// The reply body is stored verbatim as user, replacing the numeric id, so unless the
			// reply itself equals the id, the next check goes straight to FragmentLayout.
			prefs.edit().putString("user", user).commit();
			gotoTrack();
		}		
	}	
	
	
	public void fixMancada(int idUser){
		// Each call starts a new one-shot task; the params are unused because the id comes through
		// the constructor.
		new MancadaTask(idUser, this).execute();
	}
	
	private class MancadaTask extends AsyncTask<String, Void, String>{
		
		int idUser;
		MancadaListener listener;
		
		public MancadaTask(int idUser, MancadaListener listener) {
			this.idUser = idUser;
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the listener may start activities directly.
			listener.onUserRetrieved(result);
		}

		@Override
		protected String doInBackground(String... params) {			
			
			// idUser is an int, so only digits and a minus sign can enter the query string.
			String url = "http://service.example/getuser.php?userid=" + idUser;
					
			try {				
				URL requestUrl = new URL(url);		 
				HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();		 
				// optional default is GET
				con.setRequestMethod("GET");		 
				// getResponseCode sends the request; for an error status (400 and up)
				// getInputStream throws IOException, which is caught below and yields "".
				int responseCode = con.getResponseCode();
				Log.d("makemachine","Sending 'GET' request to URL : " + url);
				Log.d("makemachine","Response Code : " + responseCode);		 
				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();		 
				// readLine strips line breaks, so a multi-line reply is joined into one string
				// with no separators.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();		 
				//print result
				if (response != null) {
					Log.d("makemachine", response.toString());
					return response.toString();
				}else{
					return "";
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached only after an exception, mapping every failure to the empty result.
			return "";
		}
		
		
	}	
}
