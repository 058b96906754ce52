/*
 * View holder for a progress row; it looks up no child views and handles no clicks, and only keeps
 * the adapter reference.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class NearbyActivity$NearbyAdapter$ProgressHolder extends RecyclerView.ViewHolder{
    final NearbyActivity$NearbyAdapter adapter;

    public NearbyActivity$NearbyAdapter$ProgressHolder(NearbyActivity$NearbyAdapter adapter,View itemView ) {
        super(itemView);
        this.adapter=adapter;
    }
}
