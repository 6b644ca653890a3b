/*
 * Stand-in for the Maps library's MarkerOptions (not served by any registry): keeps what a marker
 * is given.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	/**
	 * Fields are public here; the library uses getters.
	 */
	public LatLng position;
	public BitmapDescriptor icon;
	public String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
