/*
 * Click listener that asks its CropActivity to undo all rotation applied to the image.
 */
package com.alsavio.bcrop.ui;

import android.view.View;

class ResetClickListener implements View.OnClickListener {

    final CropActivity activity;

    ResetClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.resetRotation();
    }
}
