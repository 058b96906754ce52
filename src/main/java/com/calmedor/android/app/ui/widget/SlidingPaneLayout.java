package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Support sliding pane layout whose overhang (the part of the left pane that stays visible when
 * the sliding pane is closed over it) can be changed from code.
 */
public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

    public SlidingPaneLayout(Context context) {
        super(context);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the overhang in pixels; the support layout keeps it in a private field fixed at 32dp.
     */
    public void setOverhangSize(int overhangSize) {
        try {
            Field field = android.support.v4.widget.SlidingPaneLayout.class.getDeclaredField("mOverhangSize");
            field.setAccessible(true);
            field.setInt(this, overhangSize);
            requestLayout();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The default overhang stays.
            Log.w("SlidingPaneLayout", "Can't set the overhang size", e);
        }
    }
}
