/*
 * View holder for a grid row showing two users side by side. It adds the second user's photo, name
 * and label views to DefaultHolder's and handles clicks on either user's area, opening the profile
 * of the user who was tapped.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.AnalyticsManager;

public class NearbyActivity$NearbyAdapter$DoubleHolder extends NearbyActivity$NearbyAdapter$DefaultHolder {
    /**
     * A second adapter reference, set to the same adapter the parent holds.
     */
    final NearbyActivity$NearbyAdapter adapter;
    final FrameLayout photoContainer2;
    final ProgressNetworkImageView photo2;
    final TextView name2;
    final View wpLabel2;

    public NearbyActivity$NearbyAdapter$DoubleHolder(NearbyActivity$NearbyAdapter adapter,View itemView) {
        // The parent constructor binds the first user's views and registers this holder as their
        // listener, so the onClick below handles both areas.
        super(adapter,itemView);
        this.adapter=adapter;
        itemView.findViewById(R.id.nearby_item_user_2).setOnClickListener(this);
        this.photoContainer2 = (FrameLayout) itemView.findViewById(R.id.nearby_item_photo_container_2);
        this.photo2 = (ProgressNetworkImageView) itemView.findViewById(R.id.nearby_item_photo_2);
        this.name2 = (TextView) itemView.findViewById(R.id.nearby_item_name_2);
        this.wpLabel2 = itemView.findViewById(R.id.wp_label2);
        if (this.photo2 != null) {
            this.photo2.setErrorImageResId(R.drawable.default_photo_profile);
        }
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (position >= 0 && position < adapter.mItems.size()) {
            NearbyActivity$NearbyUser nearbyUser = adapter.getItem(position);
            // Any click outside the second user's area maps to user; for example, tapping
            // nearby_item_user_2 opens user2, and tapping nearby_item_user_1 opens user.
            SurfUser surfUser = v.getId() == R.id.nearby_item_user_2 ? nearbyUser.user2 : nearbyUser.user;
            // As in DefaultHolder, the chosen user's age is overwritten on the adapter's item
            // before the profile starts.
            surfUser.age = Integer.MIN_VALUE;
            adapter.activity.startProfileActivity(surfUser);
            AnalyticsManager.sendEventGoogle("Profile", "Nearby profile", "");
            AnalyticsManager.sendEventYandex("Tap::Nearby::Avatar", null);
        }
    }
}
