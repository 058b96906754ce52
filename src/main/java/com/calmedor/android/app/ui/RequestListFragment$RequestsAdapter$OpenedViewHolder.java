/*
 * Holder for an opened request row, adding name, info, accept and reject controls to the base
 * views. The constructor wires the accept button for every request and the reject button only for
 * incoming ones, hiding it for outgoing ones. A click on the row opens RequestActivity with a list
 * of requests and the clicked position, so the user can page through them. The list fragment
 * receives the result under request code 3000 for incoming or 3001 for outgoing.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.ui.widget.CheckableImageView;

import java.util.ArrayList;

final class RequestListFragment$RequestsAdapter$OpenedViewHolder extends RequestListFragment$RequestsAdapter$BaseViewHolder {
    final CheckableImageView acceptAction;
    final RequestListFragment.RequestsAdapter adapter;
    final TextView info;
    final TextView name;
    final ImageButton rejectAction;

    public RequestListFragment$RequestsAdapter$OpenedViewHolder(RequestListFragment.RequestsAdapter requestsAdapter, View itemView) {
        super(requestsAdapter, itemView);
        this.adapter = requestsAdapter;
        // The orientation decides the error image and whether the light typeface is applied.
        boolean isLandscape = itemView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.name = (TextView) itemView.findViewById(R.id.tv_name);
        this.photo.setErrorImageResId(isLandscape ? R.drawable.ic_avatar_private_photo : R.drawable.default_avatar);
        this.info = (TextView) itemView.findViewById(R.id.tv_info);
        // The light typeface is set in code only below Jelly Bean, and only in portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !isLandscape) {
            this.info.setTypeface(requestsAdapter.mLightTypeface);
        }
        this.acceptAction = (CheckableImageView) itemView.findViewById(R.id.button_accept);
        this.acceptAction.setOnClickListener(new OpenedRequestAcceptClickListener(this, requestsAdapter));
        this.rejectAction = (ImageButton) itemView.findViewById(R.id.button_reject);
        if (!requestsAdapter.listFragment.mIsOutgoingRequests) {
            this.rejectAction.setVisibility(View.VISIBLE);
            this.rejectAction.setOnClickListener(new OpenedRequestRejectClickListener(this, requestsAdapter));
        } else {
            this.rejectAction.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View itemView) {
        int position = getAdapterPosition();
        Activity activity = this.adapter.listFragment.getActivity();
        // The click is ignored when the row has no position, the fragment is detached or no
        // request sits at that position.
        if (position >= 0 && activity != null && this.adapter.getItem(position) != null) {
            ArrayList<RequestUser> requests;
            if (this.adapter.listFragment.mRequests.size() <= 800) {
                requests = this.adapter.listFragment.mRequests;
            } else {
                // pass at most 800 requests around the clicked one
                int start = position - 400 + 1;
                // The window runs from 399 rows before to 400 after the clicked row and slides
                // back inside the list when it crosses an end, keeping 800 entries. With 1000
                // requests, position 100 gives 0..800 and stays 100, and position 950 gives
                // 200..1000 and becomes 750.
                int end = position + 400 + 1;
                if (start < 0) {
                    end -= start;
                    start = 0;
                }
                if (end > this.adapter.listFragment.mRequests.size()) {
                    int overflow = end - this.adapter.listFragment.mRequests.size();
                    end = this.adapter.listFragment.mRequests.size();
                    start -= overflow;
                    if (start < 0) {
                        start = 0;
                    }
                }
                // The position is made relative to the sublist, so it still points at the clicked
                // request.
                position -= start;
                requests = new ArrayList<>(this.adapter.listFragment.mRequests.subList(start, end));
            }
            Intent intent = new Intent(activity, RequestActivity.class);
            intent.putExtra("extra_position", position);
            if (this.adapter.listFragment.mIsOutgoingRequests) {
                intent.putParcelableArrayListExtra("extra_requests", requests);
                intent.putExtra("extra_is_outgoing_requests", true);
                this.adapter.listFragment.startActivityForResult(intent, 3001);
            } else {
                // While requests are not opened, only the leading run of opened entries is sent,
                // stopping at the first unopened one; this relies on opened requests coming first,
                // as RequestListFragment$13 orders them.
                if (!this.adapter.listFragment.mIsRequestsOpened) {
                    ArrayList<RequestUser> opened = new ArrayList<>();
                    for (RequestUser requestUser : requests) {
                        if (!requestUser.isOpened) {
                            break;
                        }
                        opened.add(requestUser);
                    }
                    intent.putParcelableArrayListExtra("extra_requests", opened);
                } else {
                    intent.putParcelableArrayListExtra("extra_requests", requests);
                }
                this.adapter.listFragment.startActivityForResult(intent, 3000);
            }
            // The transition override follows the start call, so it applies to this activity
            // switch.
            activity.overridePendingTransition(R.anim.wm_grow_from_middle, R.anim.wm_shrink_from_middle);
        }
    }
}
