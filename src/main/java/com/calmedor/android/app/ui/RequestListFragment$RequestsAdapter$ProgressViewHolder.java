/*
 * Holder for the progress row; it keeps only the row view and the owning adapter, because the row
 * has no parts to look up.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class RequestListFragment$RequestsAdapter$ProgressViewHolder extends RecyclerView.ViewHolder {
    final RequestListFragment.RequestsAdapter adapter;

    public RequestListFragment$RequestsAdapter$ProgressViewHolder(RequestListFragment.RequestsAdapter requestsAdapter, View itemView) {
        super(itemView);
        this.adapter = requestsAdapter;
    }
}
