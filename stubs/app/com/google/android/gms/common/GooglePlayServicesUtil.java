/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the real library is not served by any
 * registry). The stand-in services are always present, so availability answers SUCCESS; the error
 * paths answer as for a device without Play services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Only SERVICE_MISSING counts here; the library also treats update-required and disabled
		// as recoverable.
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
	}
}
