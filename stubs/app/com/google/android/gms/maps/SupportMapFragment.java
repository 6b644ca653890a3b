/*
 * Stand-in for the Maps library's SupportMapFragment (not served by any registry): a support-v4
 * Fragment that shows a plain placeholder where the map would be, and hands out its GoogleMap
 * stand-in.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(getActivity());
		placeholder.setBackgroundColor(Color.rgb(0xCF, 0xE8, 0xFC));
		return placeholder;
	}

	/**
	 * Never null here, unlike the library's, which is null until ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
