/*
 * Handles taps on the accept button of an opened request row. It looks up the request at the
 * tapped row's position in the holder's adapter and asks the list fragment to accept it or, for a
 * checked outgoing request, to reject it.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class OpenedRequestAcceptClickListener implements View.OnClickListener {
    final RequestListFragment.RequestsAdapter adapter;
    final RequestListFragment$RequestsAdapter$OpenedViewHolder holder;

    OpenedRequestAcceptClickListener(RequestListFragment$RequestsAdapter$OpenedViewHolder openedViewHolder, RequestListFragment.RequestsAdapter requestsAdapter) {
        this.holder = openedViewHolder;
        this.adapter = requestsAdapter;
    }

    @Override
    public void onClick(View view) {
        // The tapped view's tag must hold the row's adapter position as an Integer; a missing tag
        // fails on unboxing.
        int position = (Integer) view.getTag();
        boolean isChecked = this.holder.acceptAction.isChecked();
        if (this.holder.adapter.listFragment.mIsOutgoingRequests) {
            // For outgoing requests the button toggles, and its state before the tap picks the
            // call: checked rejects, unchecked accepts.
            this.holder.acceptAction.setChecked(!isChecked);
            if (isChecked) {
                this.holder.adapter.listFragment.rejectRequest(this.holder.adapter.getItem(position), position);
            } else {
                this.holder.adapter.listFragment.acceptRequest(this.holder.adapter.getItem(position), position);
            }
        } else {
            this.holder.adapter.listFragment.acceptRequest(this.holder.adapter.getItem(position), position);
        }
    }
}
