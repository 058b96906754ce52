/*
 * Holder for a header row; it looks up its text view once, so binding need not search the layout
 * again, and it keeps the owning adapter.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.R;

final class RequestListFragment$RequestsAdapter$HeaderViewHolder extends RecyclerView.ViewHolder {
    final RequestListFragment.RequestsAdapter adapter;
    final TextView text;

    public RequestListFragment$RequestsAdapter$HeaderViewHolder(RequestListFragment.RequestsAdapter requestsAdapter, View itemView) {
        super(itemView);
        this.adapter = requestsAdapter;
        this.text = (TextView) itemView.findViewById(R.id.text);
    }
}
