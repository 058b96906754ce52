/*
 * Calls back into the owning fragment to recompute its photo metrics after every global layout
 * pass of the view tree it is registered on.
 */
package com.calmedor.android.app.ui;

import android.view.ViewTreeObserver;

class QuestionnaireActivity$SecondaryInfoFragment$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    final QuestionnaireActivity.SecondaryInfoFragment this$0;

    QuestionnaireActivity$SecondaryInfoFragment$1(final QuestionnaireActivity.SecondaryInfoFragment this$0) {
        this.this$0 = this$0;
    }

    public void onGlobalLayout() {
        this.this$0.recomputePhotoMetrics();
    }
}
