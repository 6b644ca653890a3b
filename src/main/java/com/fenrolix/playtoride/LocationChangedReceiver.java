package com.fenrolix.playtoride;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationClient;

/**
 * Stores each location update in the activity being recorded ("activityId") and tells the track
 * screen the distance run so far.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = (Location) intent.getParcelableExtra(LocationClient.KEY_LOCATION_CHANGED);
		if (location == null) {
			return;
		}
		Activity activity = Activity.getActivity(context, intent.getIntExtra("activityId", -1));
		boolean saved = activity.addTrackPoint(location);

		Intent result = new Intent(saved ? P2RConstants.ACTION_POINT_SAVED : "ACTION_POINT_DISCARDED");
		result.putExtra(P2RConstants.KEY_DISTANCE_RUN, activity.getDistance());
		context.sendBroadcast(result);
	}
}
