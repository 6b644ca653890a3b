package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrolix.playtoride.server.ServiceStandIn;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HistoryTest extends AppHarness {

	private FragmentLayout openHistory(ServiceStandIn.User user) {
		FragmentLayout main = openMain(user);
		click(main, R.id.itemHistorial);
		return main;
	}

	private Activity finishedRide(int idUser, String name, long start, float distance, int duration) {
		Activity ride = Activity.newActivity(app, idUser);
		ride.setName(name);
		ride.setStartTime(start);
		ride.setDistance(distance);
		ride.setDuration(duration);
		ride.setActive(true);
		ride.commit();
		return ride;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsRidesNewestFirstOpensAndDeletes() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		finishedRide(user.id, "Ida", 1700000000000L, 1000, 3725);
		Activity newer = finishedRide(user.id, "Vuelta", 1700090000000L, 999, 59);
		finishedRide(user.id + 1, "Ajena", 1700050000000L, 5000, 600);
		FragmentLayout main = openHistory(user);

		ListView list = (ListView) main.findViewById(R.id.lvActividades);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Vuelta", text(first, R.id.tvNombreActividad));
		assertEquals(ActivityListAdapter.getDate(1700090000000L, "dd-MM-yyyy"), text(first, R.id.tvFecha));
		assertEquals("999.0", text(first, R.id.tvDistancia));
		assertEquals("m", text(first, R.id.tvUnidades));
		assertEquals("00:00:59", text(first, R.id.tvTiempo));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("1.0", text(second, R.id.tvDistancia));
		assertEquals("km", text(second, R.id.tvUnidades));
		assertEquals("01:02:05", text(second, R.id.tvTiempo));

		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(newer.getId(), detail.getIntExtra("ACTIVITY_ID", -1));

		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, new ActivityManager(app).getActivities(user.id).size());
		assertTrue(newer.getTrackPoints().isEmpty());
	}

	@Test
	public void saysWhenThereAreNoRides() {
		FragmentLayout main = openHistory(addUser("ana@p2r.example", "x"));
		ListView list = (ListView) main.findViewById(R.id.lvActividades);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Sin actividades", ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void theEmptyHeaderGoesWhenRidesAppear() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		signIn(user);
		ActivityController<FragmentLayout> controller = Robolectric.buildActivity(FragmentLayout.class).setup();
		FragmentLayout main = controller.get();
		click(main, R.id.itemHistorial);
		Activity ride = finishedRide(user.id, "Ida", 1700000000000L, 1000, 300);
		controller.pause().stop().restart().start().resume();
		idle();

		ListView list = (ListView) main.findViewById(R.id.lvActividades);
		assertEquals(0, list.getHeaderViewsCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(ride.getId(), shadowOf(main).getNextStartedActivity().getIntExtra("ACTIVITY_ID", -1));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void pendingRidesGoOneAfterAnotherAndAFailureKeepsTheFlag() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		FragmentLayout main = openMain(user);
		Activity good = finishedRide(user.id, "Ida", 1700000000000L, 1000, 300);
		Activity refused = finishedRide(user.id, "", 1700090000000L, 1000, 300);
		Activity alsoGood = finishedRide(user.id, "Vuelta", 1700190000000L, 1000, 300);
		prefs().edit().putBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, true).commit();
		click(main, R.id.itemHistorial);

		assertEquals(2, user.rides.size());
		assertTrue(Activity.getActivity(app, good.getId()).isSent());
		assertTrue(!Activity.getActivity(app, refused.getId()).isSent());
		assertTrue(Activity.getActivity(app, alsoGood.getId()).isSent());
		assertTrue(prefs().getBoolean(P2RConstants.PREFERENCES_PENDING_ACTIVITIES, false));
	}

	@Test
	public void registersForPushAndKeepsTheIdAWeek() throws Exception {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		FragmentLayout main = openHistory(user);
		String regId = GoogleCloudMessaging.getInstance(app).register("sender");
		assertEquals(1, service.gcmRegistrations.size());
		Map<String, String> registration = service.gcmRegistrations.get(0);
		assertEquals(String.valueOf(user.id), registration.get("userId"));
		assertEquals(regId, registration.get("regId"));
		assertEquals("ana@p2r.example", registration.get("userName"));
		assertEquals(regId, prefs().getString("registration_id", null));
		assertEquals(1, prefs().getInt("appVersion", 0));
		long expiry = prefs().getLong("3153600000000", 0) - System.currentTimeMillis();
		assertTrue(expiry > 604700000L && expiry <= 604800000L);

		click(main, R.id.itemHistorial);
		assertEquals(1, service.gcmRegistrations.size());
		prefs().edit().putInt("appVersion", 0).commit();
		click(main, R.id.itemHistorial);
		assertEquals(2, service.gcmRegistrations.size());
		prefs().edit().putLong("3153600000000", System.currentTimeMillis() - 1).commit();
		click(main, R.id.itemHistorial);
		assertEquals(3, service.gcmRegistrations.size());
	}

	@Test
	public void pushRegistrationEndsAfterTheHistoryIsLeft() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		FragmentLayout main = openMain(user);
		List<Runnable> queued = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		click(main, R.id.itemHistorial);
		click(main, R.id.itemPedalea);
		queued.get(0).run();
		idle();
		assertEquals(1, service.gcmRegistrations.size());
		assertEquals(service.gcmRegistrations.get(0).get("regId"), prefs().getString("registration_id", null));
	}

	@Test
	public void withoutAStoredUserPushIsNotRegisteredForAnother() {
		FragmentLayout main = launch(FragmentLayout.class, new Intent());
		click(main, R.id.itemHistorial);
		assertEquals("-1", service.gcmRegistrations.get(0).get("userId"));
	}
}
