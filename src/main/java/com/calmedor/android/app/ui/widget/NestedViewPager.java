/*
 * ViewPager that lets horizontal swipes reach an inner ViewPager. When the base check says a child
 * pager can't scroll, that pager is asked directly.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class NestedViewPager extends ViewPager {

    public NestedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean canScroll = super.canScroll(v, checkV, dx, x, y);
        if (v instanceof ViewPager && !canScroll) {
            // A drag to the right (dx > 0) asks whether the inner pager can move left (direction
            // -dx). When checkV is false, the answer stays false.
            canScroll = checkV && ((ViewPager) v).canScrollHorizontally(-dx);
        }
        return canScroll;
    }

}
