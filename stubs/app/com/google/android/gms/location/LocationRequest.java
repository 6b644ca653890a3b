/*
 * Stand-in for Google Play services' LocationRequest (the real library is not served by any
 * registry): holds what the app asks for, which LocationClient hands on to LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000L;
	long fastestInterval = 600000L;
	float smallestDisplacement = 0f;
	/**
	 * Defaults to high accuracy here; the library's create() defaults to balanced power accuracy.
	 */
	int priority = PRIORITY_HIGH_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
