/*
 * Starts a data refresh in the activity whenever the layout reports a swipe-to-refresh gesture.
 */
package com.calmedor.android.app.ui;

import android.support.v4.widget.UpDownSwipeRefreshLayout;

class SwipeRefreshListener implements UpDownSwipeRefreshLayout.OnRefreshListener {
    final BaseActivity activity;

    SwipeRefreshListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.requestDataRefresh();
    }
}
