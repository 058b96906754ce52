package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class QuestionnaireActivity$SecondaryInfoFragment$6 implements Runnable {
    final QuestionnaireActivity.SecondaryInfoFragment this$0;
    final SharedPreferences sharedPreferences;
    final String val$key;

    QuestionnaireActivity$SecondaryInfoFragment$6(final QuestionnaireActivity.SecondaryInfoFragment this$0, final SharedPreferences sharedPreferences, final String val$key) {
        this.this$0 = this$0;
        this.sharedPreferences = sharedPreferences;
        this.val$key = val$key;
    }

    public void run() {
        // The handler receives the same preferences instance and key that were captured at
        // construction.
        this.this$0.onSharedPreferenceChanged(this.sharedPreferences, this.val$key);
    }
}
