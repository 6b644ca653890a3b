/*
 * Prints rather than asserts: the class name of the screen the splash opens, and that screen's
 * visible texts, go to standard output. If the splash starts nothing within the second, next is
 * null and the run ends in an exception. The service is stopped last, so its server closes.
 */
package com.fenrolix.playtoride;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrolix.playtoride.server.ServiceStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: start command): the stand-in service, then the
 * launcher activity, its 1 s delay, and the screen it opens with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ServiceStandIn service = ServiceStandIn.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fenrolix.playtoride");
		android.app.Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Builds whichever screen the intent names, by reflection on its class name.
		android.app.Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
				.setup().get();
		System.out.println("Showing: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
		service.stop();
	}

	/**
	 * Walks the tree depth first; a shown, non-empty TextView is printed, buttons and edit fields
	 * included, and getText leaves hints out.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
