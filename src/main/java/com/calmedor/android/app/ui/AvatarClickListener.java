/*
 * Opens the conversation partner's profile when that partner's avatar in a chat message row is
 * tapped.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.view.View;

import com.calmedor.android.app.R;

class AvatarClickListener implements View.OnClickListener {
    final MessageAdapter adapter;

    AvatarClickListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The avatar's tag must hold the message author's id as an Integer. Taps on other authors'
        // avatars, or any tap while the partner id is still 0, do nothing.
        int messageOwnerId = (Integer) v.getTag();
        if (adapter.fragment.mFriendUser.id != 0 && messageOwnerId == adapter.fragment.mFriendUser.id) {
            adapter.fragment.hideSoftInput();
            Intent profileIntent = new Intent(adapter.fragment.getActivity(), ProfileActivity.class);
            profileIntent.putExtra("extra_user", adapter.fragment.mFriendUser);
            adapter.fragment.startActivityForResult(profileIntent, 800);
            // Called right after starting the activity so the profile opens with the scale
            // animation.
            adapter.fragment.getActivity().overridePendingTransition(R.anim.scale_in, R.anim.keep);
        }
    }
}
