/*
 * On a like tap, guests are asked to sign in. Signed-in users have the like handled by the
 * fragment only when the device is online; otherwise a short offline toast appears and the
 * fragment is not called.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

class LikeClickListener implements View.OnClickListener {

    private final ProfileFragment profileFragment;

    LikeClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View v) {
        if (profileFragment.mIsAsGuest) {
            UIUtils.showConfirmAuthDialog(profileFragment.getActivity());
        } else {
            if (HelpUtils.isOnline(v.getContext())) {
                profileFragment.handleLikeClick();
            } else {
                Toast.makeText(v.getContext(), R.string.notify_offline, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
