/*
 * Wraps a like-notification row: it looks up the photo, avatar, name and subtitle views once and
 * sends clicks on the photo or avatar to profile screens through the adapter's activity. Each
 * click maps the row's current adapter position back to its notification before acting, so the
 * view holder keeps no per-item state of its own.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.ULike;
import com.calmedor.android.app.model.UNotification;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.ui.widget.RoundNetworkImageView;
import com.calmedor.android.app.util.PrefUtils;

final class LikeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final NotificationsAdapter adapter;

    final View rootView;
    final ProgressNetworkImageView photo;
    final RoundNetworkImageView avatar;
    final TextView name;
    final TextView message;

    public LikeViewHolder(NotificationsAdapter adapter, final View rootView) {
        super(rootView);
        this.adapter = adapter;

        this.rootView = rootView;
        photo = (ProgressNetworkImageView) rootView.findViewById(R.id.photo);
        photo.setErrorImageResId(R.drawable.ic_unknown_user);
        // The holder is the click listener for both images, and onClick tells them apart by
        // comparing the clicked view with these fields.
        photo.setOnClickListener(this);
        avatar = (RoundNetworkImageView) rootView.findViewById(R.id.avatar);
        avatar.setErrorImageResId(R.drawable.ic_unknown_user);
        avatar.setOnClickListener(this);
        name = (TextView) rootView.findViewById(R.id.name);
        message = (TextView) rootView.findViewById(R.id.subtitle);

        // Below API 16 the subtitle gets the adapter's light typeface set in code; from API 16 on,
        // the typeface the layout gives it is left unchanged.
        if (Build.VERSION.SDK_INT < 16) {
            message.setTypeface(adapter.mLightTypeface);
        }
    }

    @Override
    public void onClick(final View view) {
        final int position = getAdapterPosition();
        // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or before
        // layout, so the bounds check skips such clicks instead of indexing mItems out of range.
        if (position >= 0 && position < adapter.mItems.size()) {
            final UNotification notification = adapter.getItem(position);
            if (view == avatar) {
                if (notification instanceof ULike) {
                    final ULike like = (ULike) notification;
                    // Builds a partial user from the like's id, avatar and name only; age and
                    // isChat get the fixed values Integer.MIN_VALUE and -1 because the
                    // notification does not carry them.
                    final SurfUser user = new SurfUser();
                    user.id = like.userId;
                    user.avatarSmall = like.avatar;
                    user.name = like.name;
                    user.age = Integer.MIN_VALUE;
                    user.isChat = -1;
                    adapter.activity.startProfileActivity(user);
                }
            } else if (view == photo) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                // The profile opened for a photo click is the user read from default shared
                // preferences, not the user who liked it, with the liked photo's id and false
                // passed along.
                final SurfUser me = PrefUtils.getUserFromPreferences(sp, null);
                if (notification instanceof ULike) {
                    adapter.activity.startProfileActivity(me, ((ULike) notification).photoId, false);
                }
            }
        }
    }
}
