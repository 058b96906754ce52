/*
 * Click handler that forwards any click to the activity's onOKLoginClick, ignoring which view was
 * clicked.
 */
package com.calmedor.android.app.ui;

import android.view.View;

    class EnterActivityNew$5
        implements View.OnClickListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onClick(View view)
        {
            this$0.onOKLoginClick();
        }

        EnterActivityNew$5(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
