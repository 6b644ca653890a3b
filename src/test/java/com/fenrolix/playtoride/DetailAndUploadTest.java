package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenrolix.playtoride.server.ServiceStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DetailAndUploadTest extends AppHarness {

	private Activity storedRide(int idUser) {
		Activity ride = Activity.newActivity(app, idUser);
		for (double[] point : RideTest.TRACK) {
			ride.addTrackPoint(RideTest.location(point[0], point[1]));
		}
		ride = Activity.getActivity(app, ride.getId());
		ride.setName("Ida");
		ride.finalizeActivity();
		ride.commit();
		return ride;
	}

	@Test
	public void detailShowsTheRideAndItsTrack() {
		Activity ride = storedRide(1);
		ride.setDistance(12345);
		ride.setDuration(3725);
		ride.commit();
		ActivityDetail detail = launch(ActivityDetail.class,
				new Intent(app, ActivityDetail.class).putExtra("ACTIVITY_ID", ride.getId()));

		assertEquals("24", text(detail, R.id.tvPuntos));
		assertEquals("0.38", text(detail, R.id.tvCalorias));
		assertEquals("1.41", text(detail, R.id.tvContaminacion));
		assertEquals("1:02:05", text(detail, R.id.tvTiempo));
		assertEquals("12.34", text(detail, R.id.tvDistancia));

		GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(RideTest.TRACK.length, map.polylines.get(0).points.size());
		assertEquals(detail.getString(R.string.detail_markerstart), map.markers.get(0).title);
		assertEquals(RideTest.TRACK[0][0], map.markers.get(0).position.latitude, 0);
		assertEquals(detail.getString(R.string.detail_markerend), map.markers.get(1).title);
		assertEquals(RideTest.TRACK[2][1], map.markers.get(1).position.longitude, 0);
		assertEquals(RideTest.TRACK[0][0], map.camera.bounds.southwest.latitude, 0);
		assertEquals(RideTest.TRACK[2][1], map.camera.bounds.northeast.longitude, 0);

		click(detail, R.id.detalleCompartir);
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(detail.getString(R.string.share_text, 12.345f, 1.41, 24), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void uploadCarriesTheRideAndAddsItToTheProfile() throws Exception {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		Activity ride = storedRide(user.id);
		final JSONObject[] answer = new JSONObject[1];
		ConnectionCallback listener = new ConnectionCallback() {
			public void onConnectionOK(JSONObject result) {
				answer[0] = result;
			}

			public void onConnectionKO(JSONObject result) {
				throw new AssertionError(result.toString());
			}
		};
		assertTrue(new ActivityManager(app).sendActivity(listener, ride));
		idle();

		Map<String, String> got = user.rides.get(0);
		assertEquals(String.valueOf(user.id), got.get("id"));
		assertEquals("Ida", got.get("name"));
		assertEquals(String.valueOf(ride.getStartTime()), got.get("start"));
		assertEquals(String.valueOf(ride.getDuration()), got.get("time"));
		assertEquals(String.valueOf(ride.getDistance()), got.get("distance"));
		assertEquals("android-35", got.get("platform"));
		assertEquals("1.0", got.get("version"));
		assertEquals(RideTest.TRACK[0][0], new JSONObject(got.get("first")).getDouble("lat"), 0);
		assertEquals(RideTest.TRACK[2][1], new JSONObject(got.get("last")).getDouble("lon"), 0);

		JSONObject geo = new JSONObject(got.get("data"));
		assertEquals("[-5.9845,37.3925,-5.98,37.389]", geo.getJSONArray("bbox").toString());
		JSONArray features = geo.getJSONArray("features");
		assertEquals("START", features.getJSONObject(0).getJSONObject("properties").getString("display"));
		assertEquals("[-5.9845,37.389]", features.getJSONObject(0).getJSONObject("geometry").getString("coordinates"));
		assertEquals("STOP", features.getJSONObject(1).getJSONObject("properties").getString("display"));
		assertEquals("[-5.98,37.3925]", features.getJSONObject(1).getJSONObject("geometry").getString("coordinates"));
		JSONObject line = features.getJSONObject(2).getJSONObject("geometry");
		assertEquals("LineString", line.getString("type"));
		assertEquals(RideTest.TRACK.length, line.getJSONArray("coordinates").length());

		assertTrue(new ConnectionManager(app).getProfile(listener, user.id));
		idle();
		assertEquals(ride.getDistance(), answer[0].getJSONObject("data").getDouble("activitytotaldistance"), 0.01);
	}
}
