/*
 * Applies system window insets to the enter screen. The top inset is kept in mInsetTop and used as
 * the header's top margin. The left, right and bottom insets become the container view's padding,
 * while its own top padding is kept. The insets are then consumed, so the views below it get them
 * already consumed.
 */
package com.calmedor.android.app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

    class EnterActivityNew$15
        implements View.OnApplyWindowInsetsListener
    {
        final EnterActivityNew this$0;
        final View containerView;

        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets windowinsets)
        {
            this$0.mInsetTop = windowinsets.getSystemWindowInsetTop();
            int i = windowinsets.getSystemWindowInsetLeft();
            int j = windowinsets.getSystemWindowInsetRight();
            int k = windowinsets.getSystemWindowInsetBottom();
            int l = (int)TypedValue.applyDimension(1, 8F, this$0.getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams)this$0.mHeaderView.getLayoutParams();
            layoutparams.topMargin = this$0.mInsetTop;
            // setLayoutParams is needed after the margin changes, so that the header is laid out
            // again.
            this$0.mHeaderView.setLayoutParams(layoutparams);
            containerView.setPadding(i, containerView.getPaddingTop(), j, k);
            return windowinsets.consumeSystemWindowInsets();
        }

        EnterActivityNew$15(EnterActivityNew activity, View view)
        {
            super();
            this$0 = activity;
            containerView = view;
        }
    }
