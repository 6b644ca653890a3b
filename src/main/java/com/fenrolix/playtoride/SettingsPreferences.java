package com.fenrolix.playtoride;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * Settings: signing out ends this screen with P2RConstants.RESULT_LOGOUT.
 */
public class SettingsPreferences extends PreferenceActivity {

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return SettingsPreferenceFragment.class.getName().equals(fragmentName);
	}

	public static class SettingsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().setResult(P2RConstants.RESULT_LOGOUT);
					getActivity().finish();
					return true;
				}
			});
		}
	}
}
