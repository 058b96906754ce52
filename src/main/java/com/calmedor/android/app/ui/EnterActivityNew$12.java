/*
 * Cancel handler for the progress dialog shown during the self-user request. It forgets the
 * dialog, then cancels and clears any request still in flight.
 */
package com.calmedor.android.app.ui;

import android.content.DialogInterface;

import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$12
        implements DialogInterface.OnCancelListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onCancelDialog: mProgressDialog=").append(String.valueOf(this$0.mProgressDialog)).toString());
            // With the field null, the response listener's dismiss steps skip the dialog that was
            // already cancelled.
            this$0.mProgressDialog = null;
            if (this$0.mInFlightSelfUserRequest != null)
            {
                this$0.mInFlightSelfUserRequest.cancel();
                this$0.mInFlightSelfUserRequest = null;
            }
        }

        EnterActivityNew$12(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
