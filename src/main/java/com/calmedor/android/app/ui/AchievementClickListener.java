/*
 * Handles taps on an achievement view in the profile screen. On the viewer's own profile it opens
 * the achievements screen with a page transition. On another user's profile it shows one info
 * dialog for the Achievement stored in the tapped view's tag.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.ui.dialog.AchievementDialog;
import com.calmedor.android.app.util.LogUtils;

class AchievementClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    AchievementClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        final Activity activity = profileFragment.getActivity();
        // The tap is ignored once the fragment has no activity or its activity is finishing, so
        // nothing is started on a dying screen.
        if (activity != null && !activity.isFinishing()) {
            if (profileFragment.mIsMyUser) {
                // open achievements activity
                final Intent achievements = new Intent(activity, AchievementsActivity.class);
                profileFragment.startActivity(achievements);
                activity.overridePendingTransition(R.anim.page_enter, R.anim.page_exit);
            } else {
                // show achievement info dialog
                final Object tag = view.getTag();
                // In the other-user case, views whose tag is not an Achievement are ignored.
                if (tag instanceof Achievement) {
                    try {
                        FragmentManager fragmentManager = profileFragment.getFragmentManager();
                        // The tag lookup stops repeated taps from stacking copies of the dialog,
                        // because the same tag is passed to show below.
                        if (fragmentManager.findFragmentByTag("achievement_info_dialog") == null) {
                            AchievementDialog dialog = AchievementDialog.getInstance((Achievement) tag, true);
                            dialog.show(fragmentManager, "achievement_info_dialog");
                        }
                    } catch (Exception e) {
                        LogUtils.et(ProfileFragment.TAG, "Can't show achievement info dialog", e);
                    }
                }
            }
        }
    }
}
