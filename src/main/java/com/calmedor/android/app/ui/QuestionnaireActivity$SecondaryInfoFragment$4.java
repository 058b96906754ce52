package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class QuestionnaireActivity$SecondaryInfoFragment$4 implements View.OnClickListener {
    final QuestionnaireActivity.SecondaryInfoFragment fragment;

    QuestionnaireActivity$SecondaryInfoFragment$4(QuestionnaireActivity.SecondaryInfoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        InputDialogFragment instance = InputDialogFragment.getInstance(0, this.fragment.mAboutView.getText().toString().trim(), this.fragment.getString(2131230959));
        try {
            // show throws IllegalStateException once the fragment manager has saved its state, and
            // then the click passes with no dialog.
            instance.show(this.fragment.getFragmentManager(), "inputAbout");
        } catch (IllegalStateException e) {
        }
    }
}
