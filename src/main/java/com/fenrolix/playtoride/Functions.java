package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.math.BigDecimal;

public class Functions {

	/**
	 * Rounds half up to the given decimals: 1.255 with 2 gives 1.26.
	 */
	public static float round(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Truncates to the given decimals: 12.349 with 2 gives 12.34.
	 */
	public static double floor(double value, int decimals) {
		double factor = Math.pow(10, decimals);
		return Math.floor(value * factor) / factor;
	}

	/**
	 * Lowercase hexadecimal, two digits a byte (an MD5 digest gives 32 characters).
	 */
	public static String toHexadecimal(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * A dialog with a title, a message and an OK button.
	 */
	public static class MyDialogFragment extends DialogFragment {
		private String title;
		private String message;

		public MyDialogFragment(String title, String message) {
			this.title = title;
			this.message = message;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, null).create();
		}
	}
}
