/*
 * Layout listener that calls the activity's recomputeHeaderMetrics after every global layout pass,
 * so the header values follow each change of layout.
 */
package com.calmedor.android.app.ui;

import android.view.ViewTreeObserver;

    class EnterActivityNew$9
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onGlobalLayout()
        {
            this$0.recomputeHeaderMetrics();
        }

        EnterActivityNew$9(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
