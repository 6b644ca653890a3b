package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.fenrolix.playtoride.server.ServiceStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends AppHarness {

	private static Object content(FragmentLayout main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void menuSwitchesScreensAndOpensSettings() {
		FragmentLayout main = openMain(addUser("ana@p2r.example", "x"));
		assertTrue(content(main) instanceof TrackFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());

		click(main, R.id.itemPerfil);
		assertTrue(content(main) instanceof ProfileFragment);
		assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
		click(main, R.id.itemHistorial);
		assertTrue(content(main) instanceof ActivityListFragment);
		click(main, R.id.itemPedalea);
		assertTrue(content(main) instanceof TrackFragment);

		click(main, R.id.itemConfiguracion);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsPreferences.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(P2RConstants.SHOW_SETTINGS_REQUEST, settings.requestCode);
	}

	@Test
	public void signOutClearsTheSession() {
		Session.setAccount(new GraphUser("1", "Ana", "Gil"));
		FragmentLayout main = openMain(addUser("ana@p2r.example", "x"));
		Session facebook = Session.openActiveSession(main, true, (session, state, e) -> { });
		click(main, R.id.itemConfiguracion);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

		SettingsPreferences settings = launch(SettingsPreferences.class, request.intent);
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		Preference logout = fragment.findPreference("logout");
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		assertEquals(P2RConstants.RESULT_LOGOUT, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		shadowOf(main).receiveResult(request.intent, P2RConstants.RESULT_LOGOUT, null);
		next(main, LoginSelection.class);
		assertTrue(main.isFinishing());
		assertEquals(-1, prefs().getInt("idUser", 0));
		assertEquals("", prefs().getString("user", null));
		assertTrue(facebook.isClosed());
	}

	private static Map<String, String> ride(String distance, String time) {
		Map<String, String> ride = new HashMap<String, String>();
		ride.put("distance", distance);
		ride.put("time", time);
		return ride;
	}

	@Test
	public void profileShowsTheServiceTotals() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		user.rides.add(ride("12345.0", "3725"));
		user.rides.add(ride("2500.0", "100"));
		FragmentLayout main = openMain(user);
		click(main, R.id.itemPerfil);

		assertEquals("Ana Gil", text(main, R.id.tvUserName));
		assertEquals("14.84", text(main, R.id.tvDistancia));
		assertEquals("1.69", text(main, R.id.tvContaminacion));
		assertEquals("0.45", text(main, R.id.tvCalorias));
		assertEquals("28", text(main, R.id.tvPuntos));
		assertEquals("1:03:45", text(main, R.id.tvTiempo));
	}

	@Test
	public void profileFailureShowsAlert() {
		ServiceStandIn.User unknown = new ServiceStandIn.User();
		unknown.id = 42;
		FragmentLayout main = openMain(unknown);
		click(main, R.id.itemPerfil);
		assertEquals(main.getString(R.string.profile_ko), latestDialogMessage());
		assertFalse(text(main, R.id.tvUserName).length() > 0);
	}
}
