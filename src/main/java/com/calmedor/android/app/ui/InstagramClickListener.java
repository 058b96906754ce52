/*
 * Handles a tap on the Instagram control of the profile editor. With no stored Instagram id it
 * offers to connect through an authorization dialog; with one it asks to confirm disconnecting.
 * Each branch sends its analytics event first and then shows its dialog only when none with the
 * same tag is attached.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.InstagramAuthDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;

class InstagramClickListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	InstagramClickListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		// begin authorization when disconnected or disconnect account when connected
		if (TextUtils.isEmpty(fragment.mInstagramId)) {
			AnalyticsManager.sendEventYandex("Tap::Instagram::ConnectFromEdit", null);
			try {
				final FragmentManager fm = fragment.getFragmentManager();
				final String tag = "instagram_auth_dialog";
				// Looking up the tag first means repeated taps while the dialog is open do not
				// stack a second copy.
				final Fragment dialog = fm.findFragmentByTag(tag);
				if (dialog == null) {
					new InstagramAuthDialogFragment().show(fm, tag);
				}
			} catch (Exception e) {
				// Failures while finding or showing the dialog are logged rather than thrown out
				// of the click handler.
				LogUtils.et("EditProfileFragment", "Can't show instagram authentication dialog", e);
			}
		} else {
			AnalyticsManager.sendEventYandex("Tap::Instagram::Disconnect", null);
			try {
				final FragmentManager fm = fragment.getFragmentManager();
				final String tag = "confirm_disconnect_dialog";
				final Fragment dialog = fm.findFragmentByTag(tag);
				if (dialog == null) {
					ConfirmDialogFragment.getInstance(6, null, fragment.getString(R.string.title_disconnect_instagram), fragment.getString(R.string.msg_disconnect_instagram), fragment.getString(android.R.string.cancel)).show(fragment.getFragmentManager(), tag);
				}
			} catch (Exception e) {
				LogUtils.et("EditProfileFragment", "Can't show instagram disconnect confirm dialog", e);
			}
		}
	}

}
