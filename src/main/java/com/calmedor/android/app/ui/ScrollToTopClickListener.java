/*
 * Scrolls the given scrollable back to the top on click; when it already sits at zero, no scroll
 * is requested.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.ui.widget.Scrollable;

class ScrollToTopClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final Scrollable scrollable;

    ScrollToTopClickListener(BaseActivity activity, Scrollable scrollable) {
        this.activity = activity;
        this.scrollable = scrollable;
    }

    @Override
    public void onClick(View v) {
        if (scrollable.getScrollValue() != 0) {
            scrollable.scrollToValue(0);
        }
    }
}
