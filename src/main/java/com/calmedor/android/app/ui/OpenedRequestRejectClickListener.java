/*
 * Handles taps on the reject button of an opened incoming request row by rejecting, through the
 * list fragment, the request whose position is stored as an Integer in the tapped view's tag.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class OpenedRequestRejectClickListener implements View.OnClickListener {
    final RequestListFragment.RequestsAdapter adapter;
    final RequestListFragment$RequestsAdapter$OpenedViewHolder holder;

    OpenedRequestRejectClickListener(RequestListFragment$RequestsAdapter$OpenedViewHolder openedViewHolder, RequestListFragment.RequestsAdapter requestsAdapter) {
        this.holder = openedViewHolder;
        this.adapter = requestsAdapter;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        this.holder.adapter.listFragment.rejectRequest(this.holder.adapter.getItem(position), position);
    }
}
