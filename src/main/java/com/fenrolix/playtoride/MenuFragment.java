/*
 * Sliding-menu fragment whose four items either replace the main content of the host
 * FragmentLayout or open settings. It inflates the menu layout, then, once the activity exists,
 * looks the items up through the activity and attaches click handlers. The track, profile and
 * history items build a new fragment on every click and pass it to FragmentLayout.switchContent.
 * The settings item hides the menu and starts SettingsPreferences for a result.
 */
package com.fenrolix.playtoride;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

public class MenuFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the layout's root element are not
		// applied.
		return inflater.inflate(R.layout.slidingmenu_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateSlidingMenu();
	}

	/**
	 * Items are looked up through the activity's findViewById, so this must run after the menu
	 * view is attached, which is why onActivityCreated calls it.
	 */
	public void populateSlidingMenu() {
		Activity menu = this.getSherlockActivity();

		final LinearLayout llPedalea = (LinearLayout) menu
				.findViewById(R.id.itemPedalea);
		final LinearLayout llPerfil = (LinearLayout) menu
				.findViewById(R.id.itemPerfil);
		final LinearLayout llHistorial = (LinearLayout) menu
				.findViewById(R.id.itemHistorial);
		final LinearLayout llConfiguracion = (LinearLayout) menu
				.findViewById(R.id.itemConfiguracion);

		llPedalea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Fragment newContent = new TrackFragment();
				if (newContent != null)
					switchFragment(newContent);

			}
		});

		llPerfil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Fragment newContent = new ProfileFragment();
				if (newContent != null)
					switchFragment(newContent);

			}
		});

		llHistorial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Fragment newContent = new ActivityListFragment();
				if (newContent != null)
					switchFragment(newContent);

			}
		});

		llConfiguracion.setOnClickListener(new View.OnClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View view) {
				// The cast requires the host activity to be FragmentLayout.
				FragmentLayout fl = (FragmentLayout) getSherlockActivity();
				fl.hideMenu();
				Intent intent = new Intent(getSherlockActivity(),
						SettingsPreferences.class);
				// Above API 11 the settings fragment opens directly with its headers list hidden;
				// older devices get the plain PreferenceActivity.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					intent.putExtra(
							PreferenceActivity.EXTRA_SHOW_FRAGMENT,
							SettingsPreferences.SettingsPreferenceFragment.class
									.getName());
					intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				}
				// Started from the activity, so the SHOW_SETTINGS_REQUEST result goes to the
				// activity's onActivityResult, not to this fragment.
				getSherlockActivity().startActivityForResult(intent,
						P2RConstants.SHOW_SETTINGS_REQUEST);

			}
		});
	}

	private void switchFragment(Fragment fragment) {
		// Skips the switch when the fragment is no longer attached to an activity.
		if (getActivity() == null)
			return;
		FragmentLayout fl = (FragmentLayout) getActivity();
		fl.switchContent(fragment);
	}

}
