/*
 * Handles the Instagram connect tap. Guests get the confirm-auth prompt. Signed-in users trigger
 * an analytics event and the Instagram authentication dialog.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.calmedor.android.app.ui.dialog.InstagramAuthDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

class InstagramConnectClickListener implements View.OnClickListener {

    private final ProfileFragment profileFragment;

    InstagramConnectClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View v) {
        if (profileFragment.mIsAsGuest) {
            UIUtils.showConfirmAuthDialog(profileFragment.getActivity());
        } else {
            // The event name tells whether the tap came from the viewer's own profile or from
            // another user's.
            AnalyticsManager.sendEventYandex(profileFragment.mIsMyUser ? "Tap::Instagram::Connect" : "Tap::Instagram::ConnectFromOther", null);
            try {
                FragmentManager fragmentManager = profileFragment.getFragmentManager();
                // Showing the dialog only when no fragment has this tag prevents duplicates on
                // repeated taps. Failures, such as having no fragment manager after detaching, are
                // caught and logged.
                if (fragmentManager.findFragmentByTag("instagram_auth_dialog") == null) {
                    new InstagramAuthDialogFragment().show(fragmentManager, "instagram_auth_dialog");
                }
            } catch (Exception e) {
                LogUtils.et(ProfileFragment.TAG, "Can't show instagram authentication dialog", e);
            }
        }
    }
}
