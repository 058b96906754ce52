/*
 * Click listener that rotates the activity's image by -90 degrees through rotateBy.
 */
package com.alsavio.bcrop.ui;

import android.view.View;

class RotateLeftClickListener implements View.OnClickListener {

    final CropActivity activity;

    RotateLeftClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.rotateBy(-90);
    }
}
