/*
 * Interpolates linearly between two spots for a ValueAnimator, moving x, y and radius each by
 * fraction of their distance; e.g. radius 10 to 30 at 0.25 gives 15.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ShowcaseLayout$SpotEvaluator implements TypeEvaluator {
    /**
     * One instance is reused and returned on every call, so each frame mutates the same object.
     */
    ShowcaseLayout$Spot spot = new ShowcaseLayout$Spot();

    public Object evaluate(float fraction, Object startValue, Object endValue) {
        ShowcaseLayout$Spot start = (ShowcaseLayout$Spot) startValue;
        ShowcaseLayout$Spot end = (ShowcaseLayout$Spot) endValue;
        this.spot.x = (start.x + fraction * (end.x - start.x));
        this.spot.y = (start.y + fraction * (end.y - start.y));
        this.spot.radius = (start.radius + fraction * (end.radius - start.radius));
        return this.spot;
    }
}
