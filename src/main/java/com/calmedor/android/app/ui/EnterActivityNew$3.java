/*
 * Click handler that forwards any click to the activity's onSMSLoginClick, ignoring which view was
 * clicked.
 */
package com.calmedor.android.app.ui;

import android.view.View;

    class EnterActivityNew$3
        implements View.OnClickListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onClick(View view)
        {
            this$0.onSMSLoginClick();
        }

        EnterActivityNew$3(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
