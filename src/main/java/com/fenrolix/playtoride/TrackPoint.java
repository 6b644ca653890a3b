package com.fenrolix.playtoride;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * A stored point of a track; time is in milliseconds.
 */
public class TrackPoint {

	double latitude;
	double longitude;
	long time;

	public TrackPoint(double latitude, double longitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	/**
	 * A point taken now.
	 */
	public TrackPoint(double latitude, double longitude) {
		this(latitude, longitude, new Date().getTime());
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public LatLng toLatLng() {
		return new LatLng(latitude, longitude);
	}
}
