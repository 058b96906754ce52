/*
 * On a tap of the smiley button, asks the input method to show the keyboard for the message field,
 * then hands the click to the smiley manager.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SmileyButtonClickListener implements View.OnClickListener {
    final MessageListFragment fragment;

    SmileyButtonClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager im = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request; the system may decline to show the keyboard.
        im.showSoftInput(fragment.mMessageEdit, InputMethodManager.SHOW_IMPLICIT);
        fragment.mSmileyManager.onSmileyButtonClick();
    }
}
