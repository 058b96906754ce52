/*
 * Keeps manual location entry and the stored preference in step with the auto-location switch.
 * Turning the switch on disables the country and city containers, turning it off enables them
 * again, and each change is saved under the auto-location preference key.
 */
package com.calmedor.android.app.ui;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.calmedor.android.app.WMApp;

class AutoLocationCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final EditProfileFragment fragment;

	final View countryContainer;

	final View cityContainer;

	AutoLocationCheckedListener(final EditProfileFragment fragment, final View countryContainer, final View cityContainer) {
		this.fragment = fragment;
		this.countryContainer = countryContainer;
		this.cityContainer = cityContainer;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean enabled) {
		countryContainer.setEnabled(!enabled);
		cityContainer.setEnabled(!enabled);
		// commit() writes synchronously, so the flag is stored before this handler returns.
		PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON, enabled).commit();
	}

}
