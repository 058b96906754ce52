/*
 * Something the showcase can point at, described by an id, focus point, radius, bounds, title and
 * message; NONE is the empty instance.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.PointF;
import android.graphics.Rect;

public interface ShowcaseLayout$Target {
    public static final ShowcaseLayout$Target NONE = new ShowcaseLayout$Target$1();

    int getId();

    PointF getFocus();

    float getRadius();

    Rect getBounds();

    CharSequence getTitle();

    CharSequence getMessage();
}
