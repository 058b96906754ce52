/*
 * Shows a one-button informational dialog about filling in profile info when a view is clicked.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.OneButtonDialogFragment;
import com.calmedor.android.app.util.LogUtils;

class FillInfoClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    FillInfoClickListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        try {
            final FragmentManager fm = profileFragment.getFragmentManager();
            // Looking up the tag first keeps repeated taps from stacking a second dialog while one
            // is already showing.
            final Fragment dialog = fm.findFragmentByTag("fill_info_dialog");
            if (dialog == null) {
                final OneButtonDialogFragment dialogFragment = OneButtonDialogFragment.getInstance(-1,
                    profileFragment.getString(R.string.fill_info_title), profileFragment.getString(R.string.fill_info_text),
                    profileFragment.getString(R.string.ok));
                dialogFragment.show(fm, "fill_info_dialog");
            }
        } catch (final Exception e) {
            // Any failure is logged instead of crashing the click, such as a null FragmentManager
            // after the fragment is detached or a show attempted after instance state is saved.
            LogUtils.et(ProfileFragment.TAG, "Can't show fill info dialog", e);
        }
    }
}
