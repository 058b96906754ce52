/*
 * On a click in the rate-feedback dialog, sends feedback through HelpUtils using the fragment's
 * activity, then dismisses the dialog.
 */
package com.calmedor.android.app.ui.dialog;

import android.view.View;

import com.calmedor.android.app.util.HelpUtils;

class RateFeedbackSendClickListener implements View.OnClickListener {
    final RateFeedbackDialogFragment fragment;

    RateFeedbackSendClickListener(RateFeedbackDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        HelpUtils.sendFeedback(fragment.getActivity());
        fragment.safeDismiss();
    }
}
