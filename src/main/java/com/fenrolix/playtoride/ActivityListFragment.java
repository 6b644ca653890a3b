/*
 * Lists the signed-in user's recorded activities from the local database. A tap opens a detail
 * screen, and a long press deletes the activity after a yes/no dialog. When the host activity is
 * created, unsent activities are uploaded one at a time: the head of pendingActs is sent, then
 * onConnectionOK or onConnectionKO drops it and sends the next, while a preferences flag records
 * whether anything is still pending. The device is then registered for Google Cloud Messaging
 * unless a cached registration id, tied to the app version and a seven-day expiry, is still valid;
 * registration runs in a background task that first reports the id to a server.
 */
package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ActivityListFragment extends SherlockFragment implements ConnectionCallback {
	private ListView lvActividades;
	private TextView emptyHeader;
	private ArrayList<ActivityBean> items;
	private int idUser;
	/**
	 * Seven days in milliseconds: 1000*3600*24*7 = 604800000, which still fits in an int before
	 * widening to long.
	 */
	private static final long EXPIRATION_TIME_MS = 1000 * 3600 * 24 * 7;
	/**
	 * Keys into the shared preferences file; PROPERTY_USER is the same key that onStart reads as a
	 * literal.
	 */
	private static final String PROPERTY_REG_ID = "registration_id",
			PROPERTY_APP_VERSION = "appVersion",
			PROPERTY_EXPIRATION_TIME = "3153600000000",
			PROPERTY_USER = "idUser";
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	String regid;
	GoogleCloudMessaging gcm;
	/**
	 * Upload state shared by onActivityCreated and the two callbacks. The first flag is set while
	 * the queue is being worked through; the second is set once any item in the run fails, which
	 * keeps the pending flag from being cleared.
	 */
	boolean uploadingPendingActivities = false, uploadPendingActivityFailed = false;
	/**
	 * Queue of unsent activities; the callbacks assume index 0 is the activity whose result they
	 * are receiving.
	 */
	ArrayList<Activity> pendingActs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.activity_activity_list, container,
				false);

		lvActividades = (ListView) mainView.findViewById(R.id.lvActividades);

		
		return mainView;

	}

	@Override
	public void onStart() {

		super.onStart();

		SharedPreferences sp = getSherlockActivity().getSharedPreferences(
				P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// This local shadows the idUser field, which onActivityCreated fills from the same key.
		int idUser = sp.getInt("idUser", -1);
		items = new ArrayList<ActivityBean>();

		ArrayList<ActivityBean> activities;
		ActivityManager actManager = new ActivityManager(getSherlockActivity());
		// Reloaded on every start, so activities added or deleted elsewhere show up when the
		// fragment returns.
		activities = actManager.getActivities(idUser);

		// The list shows only with an adapter; with no activities, it shows just a text header that
		// is not clickable, and no listeners are set. The header of an earlier start is removed
		// before the adapter is set, so a list with rows keeps the plain adapter.
		lvActividades.removeHeaderView(emptyHeader);
		lvActividades.setAdapter(new ActivityListAdapter(getSherlockActivity(),
				R.layout.activity_list_listitem, activities));
		if (activities.size() == 0) {
			emptyHeader = new TextView(getSherlockActivity());
			emptyHeader.setText("Sin actividades");
			lvActividades.addHeaderView(emptyHeader, null, false);
		} else {
			lvActividades.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> a, View v, int i, long l) {
					// make Intent for the second activity
					ActivityBean activityBean = (ActivityBean) a
							.getItemAtPosition(i);

					Intent intent = new Intent(v.getContext(),
							ActivityDetail.class);

					
					 intent.putExtra("ACTIVITY_ID", activityBean.getId());
					Log.d("p2r", "ActId lista: "
							+ String.valueOf(activityBean.getId()));
					 startActivity(intent);

				}
			});
			lvActividades
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						public boolean onItemLongClick(
								final AdapterView<?> adapterView,
								final View view, final int index, final long l) {
							// Captured as final so the dialog's button handler can still delete it
							// after the long press has returned.
							final ActivityBean ab = (ActivityBean) adapterView
									.getItemAtPosition(index);
							Log.i("p2r",
									String.format("name: %s | id: ",
											ab.getName()));

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									getSherlockActivity());
							dialog.setTitle(
									getString(R.string.list_dialogdelmessage))
									.setPositiveButton(getString(R.string.yes),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// Eliminar de la base de datos
													ActivityManager am = new ActivityManager(
															getSherlockActivity());
													// The database row goes first; deleteActivity also
													// removes the activity's point rows.
													am.deleteActivity(ab
															.getId());

													// Eliminar de la lista
													ArrayAdapter adapter = (ArrayAdapter) adapterView
															.getAdapter();
													// The adapter wraps the list from getActivities, so
													// this removes the row from view; index is the
													// position captured at the long press.
													adapter.remove(adapter
															.getItem(index));
													adapter.notifyDataSetChanged();

												}
											}).setNegativeButton(
											getString(R.string.no),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// No hacer nada
												}
											}).create().show();

							// Returning true consumes the long press, so the click listener does
							// not also open the detail screen.
							return true;
						}

					});
		}

	}

	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);

		mPrefs = getSherlockActivity().getSharedPreferences(
				P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// A single editor kept for the fragment's life; the upload callbacks reuse it to update
		// the pending flag.
		mEditor = mPrefs.edit();
		idUser = mPrefs.getInt(PROPERTY_USER, -1);

		// The flag only decides whether to look; the queue itself is read from the database
		// through its Sent column.
		if (mPrefs.getBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false)) {
			Log.i("p2r", "Pending apps");
			ActivityManager am = new ActivityManager(getSherlockActivity());
			pendingActs = am.getPendingActivities(idUser);
			// Set before sending, so the callbacks know the result belongs to this queue.
			uploadingPendingActivities = true;
			if (pendingActs.size() > 0) {
				// A false return means the upload did not start, so the flag stays set and a later
				// launch tries again.
				if (!am.sendActivity(this, pendingActs.get(0))) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
				}
			} else {
				// The flag was set but nothing is unsent, so it is cleared.
				mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false);
				mEditor.commit();
			}
		} else
			Log.i("p2r", "No pending apps");
		
		// Runs whether or not uploads were pending, with the user id just read from preferences.
		registerGCMUser(idUser);

	}

	/**
	 * An empty regid from getRegistrationId means nothing valid is cached, so a background
	 * registration starts; otherwise nothing more is done.
	 */
	private void registerGCMUser(int idUser) {

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(getActivity());
			regid = getRegistrationId(getActivity());
			if (regid.equals("")) {
				new GCMRegisterTask(String.valueOf(idUser), getActivity())
						.execute();
			}
		} else {
			Log.i("makemachine", "No se ha encontrado Google Play Services.");
		}

	}

	/**
	 * True only when Play services report SUCCESS; a recoverable error returns false silently, and
	 * any other error also logs that the device is unsupported.
	 */
	private boolean checkPlayServices() {
		boolean authorized = false;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i("makemachine", "Dispositivo no soportado.");
			}
		} else {
			authorized = true;
		}
		return authorized;
	}

	/**
	 * Returns the cached registration id, or an empty id when none is stored, when the app version
	 * differs from the one saved with it, or when the saved expiry has passed. A missing version
	 * reads as Integer.MIN_VALUE and a missing expiry as -1, and either one forces the empty
	 * result.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSherlockActivity()
				.getSharedPreferences(P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String registeredId = prefs.getString(PROPERTY_REG_ID, "");

		if (registeredId.length() == 0) { // Sin registrar
			Log.d("makemachine", "Registro GCM no encontrado.");
			registeredId = "";
		} else {

			String registeredUser = String.valueOf(prefs.getInt(
					PROPERTY_USER, -1));
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			long expirationTime = prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);
			java.text.DateFormat dateFormat = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm", Locale.getDefault());
			// Formatted only for the log line below.
			String expirationDate = dateFormat.format(new Date(expirationTime));
			Log.d("makemachine", "Registro GCM encontrado (usuario="
					+ registeredUser + ", version=" + registeredVersion
					+ ", expira=" + expirationDate + ")");
			// A new app version invalidates the cached id, so an update forces re-registration.
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Log.d("makemachine", "Nueva versión de la aplicación.");
				registeredId = "";
			} else if (System.currentTimeMillis() > expirationTime) {
				Log.d("makemachine", "Registro GCM expirado.");
				registeredId = "";
			}
		}
		return registeredId;
	}

	/**
	 * Reads this package's versionCode; a lookup failure is rethrown as an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Error al obtener versión: " + e);
		}
	}

	/**
	 * Registers with GCM off the main thread and caches the id, with version and expiry, only if
	 * the server accepts it; it writes the fragment's gcm and regid fields.
	 */
	private class GCMRegisterTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private String userId;

		public GCMRegisterTask(String userId, Context context) {
			Log.d("makemachine", "Entering task");
			this.userId = userId;
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				// Creates the GCM instance here if registerGCMUser had not already set it.
				if (gcm == null) {
					Log.d("makemachine", "GCM null");
					gcm = GoogleCloudMessaging.getInstance(context);
				}

				regid = gcm.register("GCM_SENDER_ID_PLACEHOLDER");
				Log.d("makemachine", "Registrado en GCM: registration_id="
						+ regid);

				// No es posible utilizar el registration ID hasta que
				// no registremos en nuestro servidor
				boolean registrado = registroServidor(userId, regid);
				// Caching only after the server step means a failed report leaves nothing stored,
				// so the next start registers again.
				if (registrado) {
					setRegistrationId(context, userId, regid); // Guardamos el
																// RegId en
																// caché
				}

			} catch (IOException ex) {
				Log.d("GCM_SENDER_ID_PLACEHOLDER", "Error registro en GCM:" + ex.getMessage());
				// Si hay error, seguiremos intentando en sucesivas ejecuciones
			}

			return msg;
		}

		/**
		 * Stores the id, the current versionCode and an expiry of now plus seven days, the three
		 * values getRegistrationId checks.
		 */
		private void setRegistrationId(Context context, String userId,
				String regid) {
			final SharedPreferences prefs = context
					.getSharedPreferences(
							P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			int appVersion = getAppVersion(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regid);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.putLong(PROPERTY_EXPIRATION_TIME, System.currentTimeMillis()
					+ EXPIRATION_TIME_MS);
			editor.commit();
		}

		public String getDeviceName() {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// Avoids repeating the maker when the model already starts with it: maker "abc" with
			// model "abc x1" gives "Abc x1", and with model "X1" gives "Abc X1".
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		}

		public String getDeviceModel() {
			return capitalize(Build.MODEL);
		}

		public String getDeviceVersion() {
			return Build.VERSION.RELEASE;
		}

		/**
		 * Null or empty input gives an empty string; only the first character is uppercased and
		 * the rest is kept as is.
		 */
		private String capitalize(String s) {
			if (s == null || s.length() == 0) {
				return "";
			}
			char first = s.charAt(0);
			if (Character.isUpperCase(first)) {
				return s;
			} else {
				return Character.toUpperCase(first) + s.substring(1);
			}
		}

		/**
		 * Sends the user, the id and device details as GET query parameters and returns true once
		 * the response body has been read. The user and id are appended as they are, while the
		 * other values are URL-encoded as UTF-8. Any exception, including the IOException that
		 * HttpURLConnection raises from getInputStream on an error status, is logged and gives
		 * false.
		 */
		public boolean registroServidor(String user, String gcmRegId) {
			boolean registered = false;
			try {
				Log.d("makemachine", "Registrando el servidor");

				String urlPeticion = "https://registration.example/gcm/register.php?"
						+ "userId=" + user + "&regId=" + gcmRegId + "&userName="
						+ URLEncoder.encode(getUserName(), "UTF-8")
						+ "&deviceName="
						+ URLEncoder.encode(getDeviceName(), "UTF-8")
						+ "&deviceModel="
						+ URLEncoder.encode(getDeviceModel(), "UTF-8")
						+ "&deviceVersion="
						+ URLEncoder.encode(getDeviceVersion(), "UTF-8");

				Log.d("makemachine", "URL: " + urlPeticion);

				URL obj = new URL(urlPeticion);
				HttpURLConnection con = (HttpURLConnection) obj
						.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");

				// Asking for the response code is what sends the request.
				int responseCode = con.getResponseCode();
				Log.d("makemachine", "Sending 'GET' request to URL : "
						+ urlPeticion);
				Log.d("makemachine", "Response Code : " + responseCode);

				BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				// print result
				if (response != null) {
					Log.d("makemachine", response.toString());
					registered = true;
				}
			} catch (Exception e) {
				Log.d("makemachine", e.toString());
			}
			return registered;
		}

		/**
		 * Falls back to "No user" when nothing is stored under "user".
		 */
		private String getUserName() {
			final SharedPreferences prefs = context
					.getSharedPreferences(
							P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			return prefs.getString("user", "No user");
		}
	}

	/**
	 * On success for the queue head, the activity is marked sent and saved, dropped from the
	 * queue, and the next one is sent. When the queue empties, the pending flag is cleared only if
	 * no item in this run failed.
	 */
	public void onConnectionOK (JSONObject result) {
		Log.i("p2r", "Send activity successful: " + result.toString());
		
		if (uploadingPendingActivities) {
			// Index 0 is the activity just uploaded, since only one send is outstanding at a time.
			Activity pendingAct = pendingActs.get(0);
			pendingAct.setSent(true);
			pendingAct.commit();
			pendingActs.remove(0);
			if (pendingActs.size() > 0) {
				ActivityManager am = new ActivityManager (getSherlockActivity());
				if (!am.sendActivity(this, pendingActs.get(0))) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
				}
			} else {
				if (!uploadPendingActivityFailed) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false);
					mEditor.commit();
				}
				uploadingPendingActivities = false;
			}
		}
	}
	
	/**
	 * On failure, the head is dropped without being marked sent, so it keeps Sent = 0 in the
	 * database and getPendingActivities returns it next time. The run is marked failed so that
	 * onConnectionOK will not clear the flag.
	 */
	public void onConnectionKO (JSONObject result) {
		Log.i("p2r", "Send activity failed: " + result.toString());
		if (uploadingPendingActivities) {
			uploadPendingActivityFailed = true;
			pendingActs.remove(0);
			if (pendingActs.size() > 0) {
				ActivityManager am = new ActivityManager (getSherlockActivity());
				if (!am.sendActivity(this, pendingActs.get(0))) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
				}
			} else
				uploadingPendingActivities = false;
		}
	}
}
