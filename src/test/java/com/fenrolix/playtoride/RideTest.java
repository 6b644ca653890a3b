/*
 * Robolectric tests of recording a ride. btnPedalea starts the ride, and GPS fixes arrive through
 * the shadow LocationManager. A second press of the same button raises a dialog whose answer saves
 * or drops the ride. The checks read the stored Activity, the rides ServiceStandIn received, the
 * screen started next and the PREFERENCES_PENDING_ACTIVITIES flag. Two tests switch the active
 * network off and on through the shadow ConnectivityManager, following a ride saved offline until
 * a later FragmentLayout start sends it.
 */
package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrolix.playtoride.server.ServiceStandIn;

import java.text.DateFormat;
import java.time.Duration;

import org.junit.Test;

public class RideTest extends AppHarness {

	/**
	 * Two legs of about 173 m and 384 m, some 557 m in all, which clears the 400 m asserted below.
	 */
	static final double[][] TRACK = { { 37.3890, -5.9845 }, { 37.3900, -5.9830 }, { 37.3925, -5.9800 } };

	/**
	 * Sets accuracy and both clocks, which a bare Location leaves unset, so each fix reads as a
	 * fresh GPS reading accurate to 5 m.
	 */
	static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private FragmentLayout startRide(ServiceStandIn.User user) {
		FragmentLayout main = openMain(user);
		click(main, R.id.btnPedalea);
		return main;
	}

	/**
	 * Answers the confirmation with the given button (positive saves, negative drops the ride),
	 * then idles so the work the answer queued ends before any assert.
	 */
	private void stopRide(FragmentLayout main, int button) {
		click(main, R.id.btnPedalea);
		latestDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void recordsARideFromLocationUpdates() throws Exception {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		FragmentLayout main = startRide(user);
		assertEquals(main.getString(R.string.btn_pedalea_text_stop), text(main, R.id.btnPedalea));
		LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Six seconds of main-looper time per fix lets each one be handled before the next
		// arrives.
		for (double[] point : TRACK) {
			shadowOf(locationManager).simulateLocation(location(point[0], point[1]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		Activity recorded = Activity.getActivity(app, 1);
		assertEquals(TRACK.length, recorded.getTrackPoints().size());
		assertTrue(recorded.getDistance() > 400);
		// Kilometres cut, not rounded, to two decimals: 557.4 m gives floor(55.74) / 100 = 0.55.
		assertEquals(String.valueOf(Math.floor(recorded.getDistance() / 10.0) / 100.0),
				text(main, R.id.tvCurrentDistance));

		stopRide(main, DialogInterface.BUTTON_POSITIVE);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("ACTIVITY_ID", -1));
		recorded = Activity.getActivity(app, 1);
		assertTrue(recorded.isSent());
		// parse throws unless the name is a default-format date-time, and that failure fails the
		// test.
		DateFormat.getDateTimeInstance().parse(recorded.getName());
		assertEquals(recorded.getName(), user.rides.get(0).get("name"));
		assertEquals("0", text(main, R.id.tvCurrentDistance));
	}

	@Test
	public void notSavingDeletesTheRide() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		FragmentLayout main = startRide(user);
		stopRide(main, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new ActivityManager(app).getActivities(user.id).isEmpty());
		assertTrue(user.rides.isEmpty());
	}

	@Test
	public void rideSavedWithoutNetworkIsSentAtTheNextStart() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		stopRide(startRide(user), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false));
		assertFalse(Activity.getActivity(app, 1).isSent());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		launch(FragmentLayout.class, new Intent());
		idle();
		assertEquals(1, user.rides.size());
		assertTrue(Activity.getActivity(app, 1).isSent());
		// A default of true makes this pass only if the flag is stored as false, not merely
		// removed.
		assertFalse(prefs().getBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true));
	}

	@Test
	public void rideSavedAfterAnOfflineStartIsNotTakenForAPendingOne() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		Activity pending = Activity.newActivity(app, user.id);
		prefs().edit().putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true).commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The device is offline only while the screen opens and online again before the stop, so
		// the new ride is saved with a network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		FragmentLayout main = startRide(user);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		stopRide(main, DialogInterface.BUTTON_POSITIVE);

		// The detail screen gets the new ride's id, one past the pending one (a pending id of 1
		// gives 2), and only the new ride is marked sent.
		assertEquals(pending.getId() + 1, shadowOf(main).getNextStartedActivity().getIntExtra("ACTIVITY_ID", -1));
		assertTrue(Activity.getActivity(app, pending.getId() + 1).isSent());
		assertFalse(Activity.getActivity(app, pending.getId()).isSent());
	}
}
