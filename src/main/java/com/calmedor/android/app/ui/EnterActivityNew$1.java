/*
 * Fades the enclosing activity's header as content scrolls, turning the vertical offset j,
 * measured against mMinHeaderHeight, into an alpha value.
 */
package com.calmedor.android.app.ui;

import android.support.v4.view.ViewCompat;

import com.calmedor.android.app.ui.widget.OnScrollListener;

    class EnterActivityNew$1 extends OnScrollListener.SimpleOnScrollListener
    {
        final EnterActivityNew this$0;

        /**
         * With mMinHeaderHeight 200, a scroll of 100 gives alpha 0.5 and a scroll of 150 or more
         * stays at 0.4; negative offsets act the same through abs.
         */
        @Override
        public void onScrollChanged(int i, int j)
        {
            // fade the header out while scrolling, but never below 40% opacity
            float f = Math.max(0.4F, 1.0F - Math.abs((float)j / this$0.mMinHeaderHeight));
            ViewCompat.setAlpha(this$0.mHeaderView, f);
        }

        EnterActivityNew$1(EnterActivityNew activity)
        {
            super();
            this$0 = activity;
        }
    }
