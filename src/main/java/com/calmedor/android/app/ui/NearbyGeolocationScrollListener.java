/*
 * Scroll listener that asks the activity to show the geolocation dialog once the grid has scrolled
 * past its first two rows.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

class NearbyGeolocationScrollListener extends RecyclerView.OnScrollListener {
    final NearbyActivity activity;

    NearbyGeolocationScrollListener(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The cast requires the list to use a GridLayoutManager.
        GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
        // The test passes when the first fully visible position exceeds twice the span count, and
        // it runs on every scroll; for example, with 3 spans, position 7 triggers it but 6 does
        // not.
        if (glm.findFirstCompletelyVisibleItemPosition() > glm.getSpanCount() * 2) {
            this.activity.showGeolocationDialogIfNeeded();
        }
    }
}
