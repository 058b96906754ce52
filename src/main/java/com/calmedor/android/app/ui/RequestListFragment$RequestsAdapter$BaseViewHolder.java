/*
 * Base holder for request rows. It looks up the avatar container, photo, message text and label
 * views once from the row layout, and it treats a click as a prompt to open the store. The photo
 * falls back to the private-photo avatar when its image fails to load.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;

class RequestListFragment$RequestsAdapter$BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final FrameLayout avatarContainer;
    final RequestListFragment.RequestsAdapter adapter;
    final TextView message;
    final ProgressNetworkImageView photo;
    final View wpLabel;

    public RequestListFragment$RequestsAdapter$BaseViewHolder(RequestListFragment.RequestsAdapter requestsAdapter, View itemView) {
        super(itemView);
        this.adapter = requestsAdapter;
        this.avatarContainer = (FrameLayout) itemView.findViewById(R.id.avatar_container);
        this.photo = (ProgressNetworkImageView) itemView.findViewById(R.id.photo);
        this.photo.setErrorImageResId(R.drawable.ic_avatar_private_photo);
        this.message = (TextView) itemView.findViewById(R.id.message);
        this.wpLabel = itemView.findViewById(R.id.wp_label);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition is negative while the row has no current position, e.g. during
        // removal, and the activity is null once the fragment is detached; in both cases the click
        // is ignored.
        int position = getAdapterPosition();
        FragmentActivity activity = this.adapter.listFragment.getActivity();
        if (position >= 0 && activity != null) {
            this.adapter.listFragment.startStoreActivity();
        }
    }
}
