package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Session;
import com.fenrolix.playtoride.server.ServiceStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the stand-in service; background tasks run at once and
 * their results arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected ServiceStandIn service;
	protected Context app;

	@Before
	public void startService() throws IOException {
		service = ServiceStandIn.start();
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		service.stop();
		Session.setAccount(null);
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(P2RConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends android.app.Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Asserts that from started the screen expected, and opens it. */
	protected static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}

	protected static void click(android.app.Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	protected static void type(android.app.Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String latestDialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	protected ServiceStandIn.User addUser(String email, String pass) {
		ServiceStandIn.User user = new ServiceStandIn.User();
		user.id = service.users.size() + 1;
		user.name = "Ana";
		user.surname = "Gil";
		user.email = email;
		user.pass = pass;
		service.users.add(user);
		return user;
	}

	protected void signIn(ServiceStandIn.User user) {
		prefs().edit().putInt("idUser", user.id).putString("user", user.email).commit();
	}

	/** The main screen of a signed-in user, with its menu shown. */
	protected FragmentLayout openMain(ServiceStandIn.User user) {
		signIn(user);
		FragmentLayout main = launch(FragmentLayout.class, new Intent());
		idle();
		shadowOf(main).clickMenuItem(android.R.id.home);
		return main;
	}
}
