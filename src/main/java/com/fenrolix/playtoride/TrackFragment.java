/*
 * Records a ride and uploads it. A button toggles GPS updates, which Play services sends as
 * broadcasts to LocationChangedReceiver, while a chronometer and a distance label follow the ride
 * through point-saved broadcasts. When the ride stops, a dialog either names, finalizes and sends
 * the stored activity, or deletes it. Each send is asynchronous: a false return from sendActivity
 * counts as a failure, and any other result comes back through onConnectionOK or onConnectionKO.
 * Those callbacks also drive a chain of pending uploads started in onActivityCreated, so
 * uploadingPendingActivities decides which case a result belongs to. A shared-preference flag
 * records whether unsent activities remain.
 */
package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TrackFragment extends SherlockFragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, ConnectionCallback {
	/**
	 * Connected in onActivityCreated and disconnected in onDestroy. It both registers and removes
	 * the PendingIntent that delivers location updates.
	 */
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private Button btnPedalea;
	private Chronometer chrono;
	private TextView tvCurrentDistance;
	private ProgressDialog pd;
	private String activityName;
	private Activity currentActivity;
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	/**
	 * Queue of unsent activities. The head is the one whose upload is in flight, and each callback
	 * removes it before sending the next one.
	 */
	ArrayList<Activity> pendingActs;
	/**
	 * While true, upload results belong to the pending queue rather than to the ride just
	 * finished.
	 */
	boolean uploadingPendingActivities = false;
	/**
	 * Set by any failed upload in the chain, so that finishing the chain does not clear the
	 * pending-activities flag.
	 */
	boolean uploadPendingActivityFailed = false;
	/**
	 * True between startPeriodicUpdates and stopPeriodicUpdates. onDestroy reads it to decide
	 * whether updates must still be removed.
	 */
	boolean tracking = false;

	protected PendingIntent locationListenerPendingIntent;

	/**
	 * Chooses what the ride button does. True means a ride is in progress, so the next click stops
	 * it.
	 */
	boolean mUpdatesRequested = false;

	/**
	 * Id of the activity created when the ride started. The name dialog and both upload callbacks
	 * use it to load, delete or open that activity.
	 */
	private int currentActivityId;
	/**
	 * Is -1 when no user id is stored; that value is still passed on to newActivity and
	 * getPendingActivities.
	 */
	private int idUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.activity_track, container, false);

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any ride starts, because startPeriodicUpdates passes mLocationRequest to
		// requestLocationUpdates.
		initLocationRequest();

		pd = new ProgressDialog(getSherlockActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Start with updates turned off
		mUpdatesRequested = false;
		mPrefs = getSherlockActivity().getSharedPreferences(P2RConstants.SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();

		mLocationClient = new LocationClient(getSherlockActivity(), this, this);
		mLocationClient.connect();

		btnPedalea = (Button) getSherlockActivity().findViewById(R.id.btnPedalea);
		chrono = (Chronometer) getSherlockActivity().findViewById(R.id.chronoTime);
		tvCurrentDistance = (TextView) getSherlockActivity().findViewById(R.id.tvCurrentDistance);

		idUser = mPrefs.getInt("idUser", -1);
		
		// Set stored activities as active
		ActivityManager activityManager = new ActivityManager(getSherlockActivity());
		activityManager.setActivitiesAsActive();

		btnPedalea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopping ends updates and the chronometer, then asks for a name. Starting sets
				// the chronometer base to now, so it counts the new ride from zero.
				if (mUpdatesRequested) {
					stopUpdates(view);
					chrono.stop();
					btnPedalea.setText(getString(R.string.btn_pedalea_text_start));
					
					showActivityNameDialog();
					
				} else {
					startUpdates(view);
					chrono.setBase(SystemClock.elapsedRealtime());
					chrono.start();
					btnPedalea.setText(getString(R.string.btn_pedalea_text_stop));
				}
			}
		});

		/***
		 * Check if there is any pending activity. If so, upload them
		 ***/
		if (mPrefs.getBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false)) {
			Log.i("p2r", "Pending apps");

			ActivityManager pendingActivityManager = new ActivityManager(getSherlockActivity());

			pendingActs = pendingActivityManager.getPendingActivities(idUser);
			// Set before the first send, so that its result is routed to the pending branch of the
			// callbacks.
			uploadingPendingActivities = true;

			Log.i("p2r", "pendingacts cont: " + pendingActs.size());

			// An empty list means the flag was stale, so it is cleared.
			if (pendingActs.size() > 0) {
				// First activity. The others are sent one by one as each upload finishes
				if (!pendingActivityManager.sendActivity(this, pendingActs.get(0))) {
					// Sending failed. No connection? The chain ends, so a later result is the
					// current activity's.
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
					uploadingPendingActivities = false;
				}
			} else {
				mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false);
				mEditor.commit();
			}
		} else
			Log.i("p2r", "No pending apps");
	}

	/**************
	 * Highlight: Report an activity completed
	 **************/

	private void showActivityNameDialog() {	
	    final AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
	    alert.setTitle(getString(R.string.track_namedialog));

	    final EditText input = new EditText(getSherlockActivity());
	    input.setSingleLine();
	    input.setHint(getString(R.string.pedalea_dialognameactivity));
	    alert.setView(input);
	    alert.setPositiveButton(R.string.ok, null);
	    alert.setNegativeButton(R.string.pedalea_dontsave, null);
	    alert.setCancelable(false);

	    final AlertDialog alertDialog = alert.create();
	    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	            Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            Button notOkButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	            assert okButton != null;
	            okButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View view) {
	                    alertDialog.dismiss();
	                    
	        			try {
	        				if (input.getText().length() == 0) {
	        					// A blank name falls back to the current date and time in the
	        					// default locale format.
	        					activityName = DateFormat.getDateTimeInstance().format(new Date());
	        				} else
	        					activityName = input.getText().toString();
	        				// Reloads the ride by id, then finalizes and commits it before
	        				// sending, so the stored copy matches what is uploaded.
	        				currentActivity = Activity.getActivity(getSherlockActivity(), currentActivityId);
	        				currentActivity.setName(activityName);
	        				currentActivity.finalizeActivity();
	        				currentActivity.commit();
	        				
	        				ActivityManager activityManager = new ActivityManager(getSherlockActivity());

	        				// The dialog stays up until a callback hides it, or until an immediate
	        				// send failure below hides it.
	        				pd.show();
	        				if (!activityManager.sendActivity(TrackFragment.this, currentActivity)) {
	        					Log.i("p2r", "Send activity failed. No connection?");
	        					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
	        					mEditor.commit();
	        					
	        					// Marks the ride unsent and sets the flag, so the pending upload
	        					// on the next onActivityCreated picks it up.
	        					currentActivity.setSent(false);
	        					currentActivity.commit();

	        					pd.hide();
	        				}

	        				// The chronometer is already stopped, so moving its base to now shows
	        				// zero until the next ride.
	        				chrono.setBase(SystemClock.elapsedRealtime());
	        				tvCurrentDistance.setText(String.valueOf(0));
	        			} catch (Exception e) {
	        				// On any exception, stored activities are set back to active and the
	        				// pending flag is set, so a later pending upload retries them.
	        				e.printStackTrace();

	        				// Something happened. Mark activities as active (not sent)
	        				ActivityManager activityManager = new ActivityManager(getSherlockActivity());

	        				activityManager.setActivitiesAsActive();

	        				if (pd.isShowing())
	        					pd.hide();

	        				Log.i("p2r", "Send activity failed. Exception.");
	        				mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
	        				mEditor.commit();
	        			}	                    
	                }
	            });
	            assert notOkButton != null;
	            notOkButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                    alertDialog.dismiss();
	        			ActivityManager activityManager = new ActivityManager(getSherlockActivity());
	        			// Discards the ride that was just recorded, together with its stored data.
	        			activityManager.deleteActivity(currentActivityId);

	        			chrono.setBase(SystemClock.elapsedRealtime());
	        			tvCurrentDistance.setText(String.valueOf(0));	        			
	                }
	            });
	        }
	    });
	    
	    alertDialog.show();
	}

	@Override
	public void onDisconnected() {
		Log.d("p2r", getString(R.string.disconnected));
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionOK(JSONObject obj) {
		Log.i("p2r", "Send activity successful: " + obj.toString());

		if (uploadingPendingActivities) {
			// we still have to upload more pending activities
			pd.setTitle("Subiendo actividades pendientes");
			// The head of the queue is the activity whose upload just succeeded.
			Activity pendingAct = pendingActs.get(0);
			pendingAct.setSent(true);
			pendingAct.commit();

			pendingActs.remove(0);

			if (pendingActs.size() > 0) {
				ActivityManager activityManager = new ActivityManager(getSherlockActivity());

				// A false return ends the chain early; the flag stays set, so the rest are tried
				// again later.
				if (!activityManager.sendActivity(TrackFragment.this, pendingActs.get(0))) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
					uploadingPendingActivities = false;
				}
			} else {
				// All pending activities updated
				if (!uploadPendingActivityFailed) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false);
					mEditor.commit();
				}

				uploadingPendingActivities = false;

				pd.hide();
			}

		} else {
			// This activity has been updated. No pending activities uploading.
			currentActivity.setSent(true);
			currentActivity.commit();

			pd.hide();

			Intent it = new Intent(getSherlockActivity(), ActivityDetail.class);
			it.putExtra("ACTIVITY_ID", currentActivityId);
			startActivity(it);
		}

	}

	@Override
	public void onConnectionKO(JSONObject obj) {
		Log.i("p2r", "Send activity failed: " + obj.toString());

		if (uploadingPendingActivities) {
			uploadPendingActivityFailed = true;

			// We still have to upload pending activities
			pendingActs.remove(0);

			if (pendingActs.size() > 0) {
				ActivityManager activityManager = new ActivityManager(getSherlockActivity());

				if (!activityManager.sendActivity(TrackFragment.this, pendingActs.get(0))) {
					mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
					mEditor.commit();
					uploadingPendingActivities = false;
				}
			} else {
				// All pending activities updated
				uploadingPendingActivities = false;
			}

			pd.hide();
		} else {
			// Current activity failed to upload. Set it as pending.
			mEditor.putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true);
			mEditor.commit();

			// Even when the upload fails, the ride stays stored with the flag set, and its detail
			// screen still opens.
			pd.hide();

			Intent it = new Intent(getSherlockActivity(), ActivityDetail.class);
			it.putExtra("ACTIVITY_ID", currentActivityId);
			startActivity(it);
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// If the error has a resolution, start a Google Play services activity
		// to resolve it.
		if (connectionResult.hasResolution()) {
			try {
				// 9000 is the request code; the result of the resolution goes to the hosting
				// activity.
				connectionResult.startResolutionForResult(getSherlockActivity(), 9000);
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
	}

	public void startUpdates(View v) {
		// Set before the availability check, so the next button click takes the stop path whether
		// or not updates started.
		mUpdatesRequested = true;

		if (servicesConnected()) {
			Log.i("p2r", "startupdates");
			startPeriodicUpdates();
		}
	}

	public void stopUpdates(View v) {
		mUpdatesRequested = false;

		if (servicesConnected()) {
			stopPeriodicUpdates();
		}
	}

	/**
	 * Checks only that Play services is installed and usable, not that mLocationClient has
	 * connected. It shows the platform's error dialog when one is available.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSherlockActivity());
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("p2r", getString(R.string.play_services_available));
			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			// Display an error dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getSherlockActivity(), 0);
			if (dialog != null) {
				dialog.show();
			}
			return false;
		}
	}

	private void startPeriodicUpdates() {

		
		// Component, action and request code 0 must match those in stopPeriodicUpdates, so that
		// both build an equal PendingIntent and removeLocationUpdates finds the registered one.
		Intent intent = new Intent(getSherlockActivity(), LocationChangedReceiver.class);
		// Set the action
		intent.setAction("com.google.android.location.LOCATION");

		// Each ride gets a new stored activity. Its id travels as an extra so the receiver can
		// attach points to it, and FLAG_UPDATE_CURRENT swaps that extra into any matching
		// PendingIntent that already exists.
		Activity newActivity = Activity.newActivity(getSherlockActivity(), idUser);
		Log.d("p2r", String.format("idUser2: %d", idUser));
		intent.putExtra("activityId", newActivity.getId());
		currentActivityId = newActivity.getId();

		locationListenerPendingIntent = PendingIntent.getBroadcast(getSherlockActivity(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mLocationClient.requestLocationUpdates(mLocationRequest, locationListenerPendingIntent);

		Log.d("p2r", getString(R.string.location_requested));
		tracking = true;
		
		// Distance broadcasts are listened to only while tracking; releaseIntent undoes this.
		captureIntent();
	}
	
    @Override
    public void onDestroy() {
		// Removes updates if a ride is still running, so location broadcasts do not continue after
		// the fragment is gone.
		if (tracking)
			if (servicesConnected())
				stopPeriodicUpdates();
		// The client connected in onActivityCreated is released with the fragment.
		mLocationClient.disconnect();

        super.onDestroy();
    }

    
	private void stopPeriodicUpdates() {
		Intent intent = new Intent(getSherlockActivity(), LocationChangedReceiver.class);

		// Set the action
		intent.setAction("com.google.android.location.LOCATION");

		// Create a PendingIntent
		locationListenerPendingIntent = PendingIntent.getBroadcast(getSherlockActivity(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mLocationClient.removeLocationUpdates(locationListenerPendingIntent);

		Log.d("p2r", getString(R.string.location_updates_stopped));

		tracking = false;
		
		// Unregisters the distance receiver. The try block guards against unregistering a receiver
		// that is not registered, which throws.
		releaseIntent();
	}

	private void captureIntent() {
		IntentFilter filter = new IntentFilter(P2RConstants.ACTION_POINT_SAVED);
		filter.addAction("ACTION_POINT_DISCARDED");
		getSherlockActivity().registerReceiver(pointSavedReceiver, filter);
	}

	private void releaseIntent() {
		try {
			getSherlockActivity().unregisterReceiver(pointSavedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver pointSavedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if (intent.getAction().equals(P2RConstants.ACTION_POINT_SAVED)) {
				float distance = extras.getFloat(P2RConstants.KEY_DISTANCE_RUN, 0);
				// Truncates to two decimals after dividing by 1000, for example 12345 becomes
				// 1234.5, then floor 1234, then 12.34.
				tvCurrentDistance.setText(String.valueOf(Math.floor(distance / 10.0) / 100.0));
			} else if (intent.getAction().equals("ACTION_POINT_DISCARDED")) {
				// Discarded points are ignored
			}
		}
	};

	private void initLocationRequest() {
		mLocationRequest = LocationRequest.create();
		// Asks for about one fix every 5 seconds, never faster than every 2 seconds, and only
		// after at least 10 meters of movement.
		mLocationRequest.setInterval(5000L);
		mLocationRequest.setSmallestDisplacement(10.0F);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the fastest update interval to 2 seconds
		mLocationRequest.setFastestInterval(2000L);

	}

}
