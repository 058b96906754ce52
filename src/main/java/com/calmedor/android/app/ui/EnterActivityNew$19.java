/*
 * Cancel handler for the progress dialog shown while mGetCurrentUserTask runs. It forgets the
 * dialog, then cancels and clears any task still pending.
 */
package com.calmedor.android.app.ui;

import android.content.DialogInterface;

import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$19
        implements DialogInterface.OnCancelListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onCancelDialog: mProgressDialog=").append(String.valueOf(this$0.mProgressDialog)).toString());
            this$0.mProgressDialog = null;
            if (this$0.mGetCurrentUserTask != null)
            {
                // The task is cancelled with false passed as the argument, and the field is then
                // nulled.
                this$0.mGetCurrentUserTask.cancel(false);
                this$0.mGetCurrentUserTask = null;
            }
        }

        EnterActivityNew$19(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
