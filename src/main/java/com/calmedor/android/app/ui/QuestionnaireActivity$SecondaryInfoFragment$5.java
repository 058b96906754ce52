package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class QuestionnaireActivity$SecondaryInfoFragment$5 implements View.OnClickListener {
    final QuestionnaireActivity.SecondaryInfoFragment fragment;

    QuestionnaireActivity$SecondaryInfoFragment$5(QuestionnaireActivity.SecondaryInfoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(final View view) {
        InputDialogFragment instance = InputDialogFragment.getInstance(3, this.fragment.mInterestsView.getText().toString().trim(), this.fragment.getString(2131231045));
        try {
            // If the fragment manager has already saved its state, show throws, and the click then
            // passes without a dialog.
            instance.show(this.fragment.getFragmentManager(), "inputInterests");
        } catch (IllegalStateException ex) {}
    }
}
