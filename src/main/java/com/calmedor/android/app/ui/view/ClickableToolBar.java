/*
 * A Toolbar that takes part in touch handling only while it is clickable. The existing check
 * passes touches to the Toolbar's own handling just when isClickable() is true.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClickableToolBar extends Toolbar {
    public ClickableToolBar(Context context) {
        super(context);
    }

    public ClickableToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only handle touches while the toolbar is clickable.
        if (isClickable()) {
            return super.onTouchEvent(event);
        }
        // Returning false leaves the touch unconsumed, so it goes on to the parent views.
        return false;
    }
}
