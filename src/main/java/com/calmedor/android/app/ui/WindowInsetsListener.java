/*
 * Splits system window insets between views: the side insets pad the view that received them, and
 * the top and bottom insets pad the main fragment container. The top and bottom values are also
 * stored on the activity and passed to its inset hook.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.view.WindowInsets;

import com.calmedor.android.app.R;

class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    final BaseActivity activity;

    WindowInsetsListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Left and right insets are applied as padding of this view
        int left = insets.getSystemWindowInsetLeft();
        int top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();
        // Only the left and right padding are replaced; this view keeps its existing top and
        // bottom padding.
        v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());

        // Top and bottom insets are applied on the fragment container
        View view = activity.findViewById(R.id.base_activity_fragment_container_id);
        if (view != null) {
            view.setPadding(view.getPaddingLeft(),
                            top,
                            view.getPaddingRight(),
                            bottom);
        }

        ((BaseActivity) activity).mInsetTop = top;
        ((BaseActivity) activity).mInsetBottom = bottom;
        activity.applySystemWindowsInset(top, bottom);

        // The returned insets are marked consumed, so their system window values are not passed on
        // to other views.
        return insets.consumeSystemWindowInsets();
    }
}
