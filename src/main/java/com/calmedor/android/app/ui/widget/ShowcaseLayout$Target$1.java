/*
 * The empty target: id -1, zero radius, an empty Rect, no title or message, and a focus at a large
 * negative coordinate on both axes, far off any screen.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.PointF;
import android.graphics.Rect;

final class ShowcaseLayout$Target$1 implements ShowcaseLayout$Target {
    public int getId() {
        return -1;
    }

    public PointF getFocus() {
        return new PointF(-2.1474836E09F, -2.1474836E09F);
    }

    public float getRadius() {
        return 0.0F;
    }

    public Rect getBounds() {
        return new Rect();
    }

    public CharSequence getTitle() {
        return null;
    }

    public CharSequence getMessage() {
        return null;
    }
}
