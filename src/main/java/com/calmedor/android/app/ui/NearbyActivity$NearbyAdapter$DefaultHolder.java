/*
 * View holder for a grid row showing one user. The constructor looks up the photo, name and label
 * views and registers the holder as click listener on the user area. A click turns the current
 * adapter position into that row's user and opens their profile, then sends two analytics events.
 * DoubleHolder extends it for rows with two users.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.AnalyticsManager;

public class NearbyActivity$NearbyAdapter$DefaultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final NearbyActivity$NearbyAdapter adapter;
    final FrameLayout photoContainer;
    final ProgressNetworkImageView photo;
    final TextView name;
    final View wpLabel;

    public NearbyActivity$NearbyAdapter$DefaultHolder(NearbyActivity$NearbyAdapter adapter,View itemView) {
        super(itemView);
        this.adapter=adapter;
        // Only the first user's area gets the listener, not the whole item view.
        itemView.findViewById(R.id.nearby_item_user_1).setOnClickListener(this);
        this.photoContainer = (FrameLayout) itemView.findViewById(R.id.nearby_item_photo_container_1);
        this.photo = (ProgressNetworkImageView) itemView.findViewById(R.id.nearby_item_photo_1);
        this.name = (TextView) itemView.findViewById(R.id.nearby_item_name_1);
        this.wpLabel = itemView.findViewById(R.id.wp_label);
        // A missing photo view is tolerated; when the view is present, a failed load shows the
        // default profile drawable.
        if (this.photo != null) {
            this.photo.setErrorImageResId(R.drawable.default_photo_profile);
        }
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // getAdapterPosition returns -1 while the holder is detached or being removed, and it can
        // lag a shrinking list, so both bounds are checked before getItem.
        if (position >= 0 && position < adapter.mItems.size()) {
            SurfUser surfUser = adapter.getItem(position).user;
            // This writes into the user object held by the adapter item, so the Integer.MIN_VALUE
            // age stays on that item after the profile opens.
            surfUser.age = Integer.MIN_VALUE;
            adapter.activity.startProfileActivity(surfUser);
            AnalyticsManager.sendEventGoogle("Profile", "Nearby profile", "");
            AnalyticsManager.sendEventYandex("Tap::Nearby::Avatar", null);
        }
    }
}
