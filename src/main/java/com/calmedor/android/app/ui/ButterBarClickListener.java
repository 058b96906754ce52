/*
 * Handles a tap on the butter bar: it clears a stored preference flag and then opens the get-more
 * dialog for the visitors screen.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class ButterBarClickListener implements View.OnClickListener {
    final VisitorsActivity activity;

    ButterBarClickListener(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void onClick(final View v) {
        final SharedPreferences sp =
                activity.getSharedPreferences("version_info", Context.MODE_PRIVATE);
        // apply() commits the change to memory at once and writes it to disk in the background, so
        // the dialog is not held up by the write.
        sp.edit().remove("show_visitors_count").apply();

        UIUtils.showGetMoreDialog(activity, true);
    }
}
