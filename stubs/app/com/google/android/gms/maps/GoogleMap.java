/*
 * Stand-in for the Maps library's GoogleMap (a renderer, not served by any registry): it draws
 * nothing and keeps what it is given, so a run can read what a screen put on the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public CameraUpdate camera;

	/**
	 * Void here; the library returns a Polyline, and addMarker a Marker.
	 */
	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}
}
