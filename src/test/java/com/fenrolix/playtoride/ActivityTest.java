package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;

public class ActivityTest extends AppHarness {

	@Test
	public void distanceAddsUpFromTheSecondPoint() {
		Activity ride = Activity.newActivity(app, 1);
		double[][] track = RideTest.TRACK;
		ride.addTrackPoint(RideTest.location(track[0][0], track[0][1]));
		assertEquals(0f, ride.getDistance(), 0);

		float[] leg = new float[1];
		float expected = 0;
		for (int i = 1; i < track.length; i++) {
			ride.addTrackPoint(RideTest.location(track[i][0], track[i][1]));
			Location.distanceBetween(track[i - 1][0], track[i - 1][1], track[i][0], track[i][1], leg);
			expected += leg[0];
		}
		Activity stored = Activity.getActivity(app, ride.getId());
		assertEquals(expected, stored.getDistance(), 0.01);
		assertEquals(track[2][0], stored.getLastLat(), 0);
		assertEquals(track[2][1], stored.getLastLon(), 0);
		assertEquals(track.length, stored.getTrackPoints().size());
	}

	@Test
	public void rideWithoutPointsSendsEmptyTrackData() throws Exception {
		Activity ride = Activity.newActivity(app, 1);
		assertEquals(0, ride.getGeoJSON().length());
		JSONObject[] times = ride.getStartStopTimes();
		assertEquals(0, times[0].length());
		assertEquals(0, times[1].length());
		assertTrue(ride.toUrlParameters(app).endsWith("&first=%7B%7D&last=%7B%7D&data=%7B%7D"));
	}
}
