/*
 * Shows a heart-style progress dialog without a balance view and sends a request handed to it
 * through setRequest once its view is created.
 */
package com.calmedor.android.app.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.volley.Request;
import com.calmedor.android.app.R;

/**
 * Progress dialog that sends a pending request once its view is created.
 */
public class ProgressDialogFragment extends AsyncDialogFragment {

    /**
     * Pending request; it is cleared after sending so recreating the view does not send it twice.
     */
    private Request<?> mRequest;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cancelled requests are dropped; a request set only after the view exists is never sent
        // from here.
        if (mRequest != null && !mRequest.isCanceled()) {
            sendRequest(mRequest);
            mRequest = null;
        }
    }

    @Override
    protected boolean useBalanceView() {
        return false;
    }

    @Override
    protected boolean useHeartProgress() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_dummy_progress;
    }

    public void setRequest(Request<?> request) {
        mRequest = request;
    }

}
