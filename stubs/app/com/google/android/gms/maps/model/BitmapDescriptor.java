/*
 * Stand-in for the Maps library's BitmapDescriptor (not served by any registry): a marker's colour.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/**
	 * The library's BitmapDescriptor is opaque; this one keeps the hue.
	 */
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
