/*
 * App-wide constants: the preferences file name and keys, request codes, action and extra names,
 * map polyline style, factors for derived stats, and GCM settings.
 */
package com.fenrolix.playtoride;

import android.graphics.Color;

public class P2RConstants {

	public static final String SHARED_PREFERENCES = "com.fenrolix.playtoride.SHARED_PREFERENCES";
	public static final String EXTRA_KEY_LOCATION = "playtoride";

	/**
	 * Request code that MenuFragment passes when it starts the settings screen for a result.
	 */
	public static final int SHOW_SETTINGS_REQUEST = 666;
	public static final int RESULT_LOGOUT = 9001;

	// This is a lowercase version of the package name.
	public static final String PACKAGE_NAME = "com.fenrolix.playtoride";

	public static final String PREFERENCES_PENDING_ACTIVITIES = "PENDING_ACTIVITIES";

	// This custom color is used at alpha 80 percent.
	private static final int POLYLINE_COLOR_RED = 161;
	private static final int POLYLINE_COLOR_GREEN = 237;
	private static final int POLYLINE_COLOR_BLUE = 34;
	private static final int POLYLINE_COLOR_ALPHA = 204;

	/**
	 * Color.argb packs alpha 204 (204/255 is 80 percent) with RGB 161, 237, 34 into one int.
	 */
	public static final int POLYLINE_COLOR = Color.argb(POLYLINE_COLOR_ALPHA,
			POLYLINE_COLOR_RED, POLYLINE_COLOR_GREEN, POLYLINE_COLOR_BLUE);

	/**
	 * The width of the polyline used to show the path travelled.
	 */
	public static final float POLYLINE_LINE_WIDTH = 15f;

	public static final String KEY_DISTANCE_RUN = "KEY_DISTANCE_RUN";
	public static final String KEY_POINT_SAVED = "KEY_POINT_SAVED";
	public static final String ACTION_POINT_SAVED = "ACTION_POINT_SAVED";
	/**
	 * LoginSelection checks for this intent extra key to clear the stored login.
	 */
	public static final String ACTION_LOGOUT = "ACTION_LOGOUT";

	/**
	 * 
	 * Calories and Points
	 * 
	 */

	public static final float CO2_FACTOR = 0.114f;
	/**
	 * Applied to kilometres the same way, e.g. 10 km gives 0.30447189 before rounding.
	 */
	public static final float CALORIES_FACTOR = 0.030447189f;
	public static final float POINTS_FACTOR = 2.0f;

	/**
	 * 
	 * GCM (Google Cloud Messaging)
	 * 
	 */

	public static final String LOG_TAG = "makemachine";

	// These values are used for setting up GCM.
	static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Server URL used for GCM registration.
	static final String YOUR_SERVER_URL = "http://app-server.example/gcm/register.php";

	// Name of the action used to display GCM messages.
	static final String DISPLAY_MESSAGE_ACTION = "com.androidexample.gcm.DISPLAY_MESSAGE";

	// Name of the extra that holds the message delivered with the push
	// notification.
	static final String EXTRA_MESSAGE = "message";
	
}
