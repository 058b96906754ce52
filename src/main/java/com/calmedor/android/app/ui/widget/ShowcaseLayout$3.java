/*
 * Click listener that tells any registered callbacks the current target is being replaced by null,
 * then calls setTargetInternal with a null target and animation on.
 */
package com.calmedor.android.app.ui.widget;

import android.view.View;

class ShowcaseLayout$3 implements View.OnClickListener {
    final ShowcaseLayout mShowcase;

    ShowcaseLayout$3(ShowcaseLayout showcase) {
        this.mShowcase = showcase;
    }

    public void onClick(View view) {
        if (this.mShowcase.mCallbacks != null)
            this.mShowcase.mCallbacks.onChangeTarget(this.mShowcase.mTarget, null);
        this.mShowcase.setTargetInternal(null, true);
    }
}
