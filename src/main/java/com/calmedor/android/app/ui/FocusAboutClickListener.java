/*
 * Opens EditProfileActivity with a flag asking it to focus the about section.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calmedor.android.app.R;

class FocusAboutClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    FocusAboutClickListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        final Activity activity = profileFragment.getActivity();
        // getActivity is null once the fragment is detached, so the click is ignored instead of
        // building an Intent with no context.
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, EditProfileActivity.class);
        intent.putExtra("extra_focus_about", true);
        profileFragment.startActivity(intent);
        activity.overridePendingTransition(R.anim.open_translate, R.anim.hold);
    }
}
