/*
 * Opens the balance dialog through the profile fragment's fragment manager on a tap, but only
 * while the fragment is attached.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class BalanceClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    BalanceClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        if (profileFragment.isAdded()) {
            UIUtils.showBalanceDialog(profileFragment.getFragmentManager());
        }
    }
}
