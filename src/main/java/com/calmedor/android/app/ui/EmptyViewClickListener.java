/*
 * Handles a tap on the empty visitors view by opening the get-more dialog with its flag set to
 * false, then logging the tap as an analytics event.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.UIUtils;

class EmptyViewClickListener implements View.OnClickListener {
    final VisitorsActivity activity;

    EmptyViewClickListener(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void onClick(final View v) {
        UIUtils.showGetMoreDialog(activity, false);
        AnalyticsManager.sendEventYandex("Tap::Visitors::EmptyViewGetMoreVisitors", null);
    }
}
