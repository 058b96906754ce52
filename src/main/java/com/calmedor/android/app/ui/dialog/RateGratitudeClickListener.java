/*
 * Cancels the gratitude dialog on click by calling cancel() on its Dialog, so any cancel handling
 * runs along with the dismissal.
 */
package com.calmedor.android.app.ui.dialog;

import android.view.View;

/**
 * Cancel by click
 */
class RateGratitudeClickListener implements View.OnClickListener
{
    final RateGratitudeDialogFragment fragment;

    RateGratitudeClickListener(RateGratitudeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getDialog().cancel();
    }
}
