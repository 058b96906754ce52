/*
 * Maps animation progress to a pulse that rises from 1 to 1.5625 at 0.25. It then falls back to 1
 * at 0.5 and stays at 1 afterward. Both branches give 1.5625 at 0.25, so the curve has no jump.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class HeartInterpolator implements Interpolator {

    public HeartInterpolator() {
    }

    /**
     * This signature lets the interpolator be inflated from XML, and the attributes are ignored.
     */
    public HeartInterpolator(Context context, AttributeSet attr) {

    }

    @Override
    public float getInterpolation(float input) {
        if (Math.abs(input) < 0.25) {
            return (1 + Math.abs(input)) * (1 + Math.abs(input));
        } else if (Math.abs(input) < 0.50) {
            return (-1.5f + Math.abs(input)) * (-1.5f + Math.abs(input));
        } else {
            return 1f;
        }
    }

    private static float bounce(float t) {
        return t * t * 8.0f;
    }
}
