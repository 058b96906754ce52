/*
 * Scroll listener attached to the visitors list; both callbacks have empty bodies, so scrolling
 * does nothing here.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.RecyclerView;

class VisitorsScrollListener extends RecyclerView.OnScrollListener {
    final VisitorsActivity activity;

    VisitorsScrollListener(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView,
                           final int dx,
                           final int dy) {
    }

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
    }
}
