/*
 * Stand-in for the Maps library's CameraUpdate (not served by any registry): the box the camera is
 * to show, in a view of the given size and padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/**
	 * Public fields here; the library's CameraUpdate exposes none.
	 */
	public final LatLngBounds bounds;
	public final int width;
	public final int height;
	public final int padding;

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}
}
