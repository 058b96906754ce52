/*
 * Holds the views of one visitors-list row and opens that visitor's profile when the row is
 * tapped. The adapter builds the same holder type for both the visitor row and the trailing
 * progress row, and attaches the click listener only to visitor rows. On a tap, the holder looks
 * up the current item through the outer adapter, sends an analytics event, copies the visitor's
 * fields into a SurfUser and asks the adapter's activity to start the profile screen.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.Visitor;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public final class VisitorsActivity$VisitorsAdapter$ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final FrameLayout avatarContainer;
    final ProgressNetworkImageView avatar;
    final TextView name;
    final TextView message;
    final View seen;
    /**
     * Outer adapter, used both for item lookup by position and to reach the activity that starts
     * the profile.
     */
    final VisitorsActivity$VisitorsAdapter this$1;

    public VisitorsActivity$VisitorsAdapter$ViewHolder(VisitorsActivity$VisitorsAdapter this$1, View itemView) {
        super(itemView);
        this.this$1 = this$1;
        this.avatarContainer = (FrameLayout) itemView.findViewById(2131755432);
        this.avatar = (ProgressNetworkImageView) itemView.findViewById(2131755286);
        // The progress row layout is bound through this same holder, so a view can be missing; the
        // guard skips setting the error image when there is no avatar view.
        if (this.avatar != null) {
            this.avatar.setErrorImageResId(2130837751);
        }
        this.name = (TextView) itemView.findViewById(2131755395);
        this.message = (TextView) itemView.findViewById(2131755271);
        this.seen = itemView.findViewById(2131755448);
    }

    @Override
    public void onClick(View v) {
        // While the list is changing, this can be RecyclerView.NO_POSITION (-1); getItem returns
        // null for negative positions, so such a tap does nothing.
        int position = getAdapterPosition();
        Visitor item = this.this$1.getItem(position);
        if (item != null) {
            Map<String, Object> map = new HashMap();
            map.put("isOpened", Integer.valueOf(1));
            AnalyticsManager.sendEventYandex("Tap::Visitors::Avatar", map);
            SurfUser user = new SurfUser();
            user.id = item.userId;
            user.avatarSmall = item.avatar;
            user.name = item.name;
            user.gender = item.gender;
            user.age = Integer.MIN_VALUE;
            user.isChat = -1;
            this.this$1.activity.startProfileActivity(user);
        }
    }
}
