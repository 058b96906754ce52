/*
 * Handles taps on the main-info gender row by calling UIUtils.showPickGenderDialog with the
 * fragment's host activity.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class MainInfoGenderClickListener implements View.OnClickListener {

    final QuestionnaireActivity.MainInfoFragment fragment;

    MainInfoGenderClickListener(QuestionnaireActivity.MainInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UIUtils.showPickGenderDialog(fragment.getActivity());
    }
}
