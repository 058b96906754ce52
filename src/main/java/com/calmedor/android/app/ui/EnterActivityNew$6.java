/*
 * Click handler that forwards any click to the activity's onVKLoginClick, ignoring which view was
 * clicked.
 */
package com.calmedor.android.app.ui;

import android.view.View;

    class EnterActivityNew$6
        implements View.OnClickListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onClick(View view)
        {
            this$0.onVKLoginClick();
        }

        EnterActivityNew$6(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
