/*
 * Click handler that starts a single ripple on mRadarView, whichever view was clicked.
 */
package com.calmedor.android.app.ui;

import android.view.View;

    class EnterActivityNew$2
        implements View.OnClickListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onClick(View view)
        {
            this$0.mRadarView.startSingleRipple();
        }

        EnterActivityNew$2(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
