/*
 * Stand-in for Google Play services' LocationClient (the real library is not served by any
 * registry). It hands on to the platform's LocationManager and its GPS provider, so locations
 * reach the app's PendingIntent as on a phone.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		// Calls back before connect returns; the library connects asynchronously.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		// Nothing is held for the connection here: the platform's LocationManager needs none.
	}

	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		// Priority and fastest interval are dropped; only interval and smallest displacement reach
		// LocationManager.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
				request.smallestDisplacement, callbackIntent);
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		locationManager.removeUpdates(callbackIntent);
	}
}
