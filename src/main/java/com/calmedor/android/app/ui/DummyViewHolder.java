/*
 * Holds a notification list row that has no bound views or click handling, keeping only a
 * reference to the owning adapter.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class DummyViewHolder extends RecyclerView.ViewHolder {
    final NotificationsAdapter adapter;

    public DummyViewHolder(NotificationsAdapter adapter, final View rootView) {
        super(rootView);
        this.adapter = adapter;
    }
}
