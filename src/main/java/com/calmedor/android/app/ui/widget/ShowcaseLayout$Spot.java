/*
 * A point that also carries a radius, used as the animated value for the showcase spot. set copies
 * all three fields, and equals compares all three exactly.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.PointF;

@SuppressLint("ParcelCreator")
class ShowcaseLayout$Spot extends PointF {
    float radius;

    void set(ShowcaseLayout$Spot spot) {
        this.x = spot.x;
        this.y = spot.y;
        this.radius = spot.radius;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ShowcaseLayout$Spot))
            return false;
        ShowcaseLayout$Spot spot = (ShowcaseLayout$Spot) other;
        return this.x == spot.x && this.y == spot.y && this.radius == spot.radius;
    }
}
