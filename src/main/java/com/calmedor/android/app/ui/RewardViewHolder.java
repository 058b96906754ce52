/*
 * Binds a reward-notification row and keeps its count, title and subtitle views. Only the count
 * view listens for clicks, and a click opens the balance dialog on the adapter activity's fragment
 * manager.
 */
package com.calmedor.android.app.ui;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.UNotification;
import com.calmedor.android.app.model.UReward;
import com.calmedor.android.app.util.UIUtils;

final class RewardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final NotificationsAdapter adapter;

    final View rootView;
    final TextView count;
    final TextView title;
    final TextView message;

    public RewardViewHolder(NotificationsAdapter adapter, final View rootView) {
        super(rootView);
        this.adapter = adapter;

        this.rootView = rootView;
        count = (TextView) rootView.findViewById(R.id.count);
        count.setOnClickListener(this);
        title = (TextView) rootView.findViewById(R.id.title);
        message = (TextView) rootView.findViewById(R.id.subtitle);

        // Before API 16 the subtitle gets the adapter's light typeface set in code.
        if (Build.VERSION.SDK_INT < 16) {
            message.setTypeface(adapter.mLightTypeface);
        }
    }

    @Override
    public void onClick(final View view) {
        final int position = getAdapterPosition();
        // A negative or stale position is ignored, so a click while the row is being removed or
        // before layout does nothing.
        if (position >= 0 && position < adapter.mItems.size()) {
            final UNotification notification = adapter.getItem(position);
            if (view == count) {
                // The type check stops a non-reward item at this position from opening the dialog.
                if (notification instanceof UReward) {
                    UIUtils.showBalanceDialog(adapter.activity.getSupportFragmentManager());
                }
            }
        }
    }
}
