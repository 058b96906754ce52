/*
 * Holds one featured row's views and handles its clicks. Views are found by id and may be null
 * when a layout lacks them; a found photo gets an error image and the fragment as its image-seen
 * listener. Action-row clicks open the top action dialog; user-row clicks open the profile, add
 * top users to mSeenTopUsers for non-guests and send two analytics events.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.AnalyticsManager;

public final class DrawerMenuFragment$FeaturedAdapter$ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final ImageView action;
    final DrawerMenuFragment$FeaturedAdapter adapter;
    final TextView name;
    final ProgressNetworkImageView photo;
    final View rootView;

    public DrawerMenuFragment$FeaturedAdapter$ViewHolder(DrawerMenuFragment$FeaturedAdapter featuredadapter, View view) {
        super(view);
        adapter = featuredadapter;
        rootView = view;
        photo = (ProgressNetworkImageView) view.findViewById(R.id.photo);
        action = (ImageView) view.findViewById(R.id.action);
        name = (TextView) view.findViewById(R.id.name);
        if (photo != null) {
            photo.setErrorImageResId(R.drawable.circle_special_mask);
            photo.setImageSeenListener(adapter.fragment);
        }
    }

    @Override
    public void onClick(View view) {
        // The position is -1 while the row is being removed; for a user row getItem then returns
        // null and the click is ignored.
        int position = getAdapterPosition();
        if (getItemViewType() == 1) {
            adapter.fragment.showTopActionDialog();
            return;
        }
        SurfUser surfuser = adapter.getItem(position);
        if (surfuser != null) {
            // This changes the object held in the adapter's list itself, so the list entry keeps
            // the new age.
            surfuser.age = 0x80000000;
            if (!adapter.fragment.mIsAsGuest && surfuser.isInTop == 1)
                adapter.fragment.mSeenTopUsers.add(Integer.valueOf(surfuser.id));
            adapter.fragment.startProfileActivity(surfuser);
            AnalyticsManager.sendEventGoogle("Profile", "Topline profile", "");
            AnalyticsManager.sendEventYandex("Tap::Featured::Avatar", null);
        }
    }
}
