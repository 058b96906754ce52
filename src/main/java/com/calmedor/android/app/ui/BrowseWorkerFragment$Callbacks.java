/*
 * Contract the browse fragment's host implements to get browse and meet results, each with a
 * success flag and the Volley error on failure, plus data-change and invalidate notices.
 */
package com.calmedor.android.app.ui;

import com.android.volley.VolleyError;
import com.calmedor.android.app.model.SurfResponse;

public interface BrowseWorkerFragment$Callbacks
{

    public abstract void onBrowseResponse(SurfResponse surfresponse, boolean success, VolleyError error);

    public abstract void onDataSetChanged();

    public abstract void onMeetResponse(boolean success, boolean meet, int userId, boolean match, int count, 
            VolleyError error);

    public abstract void onNeedInvalidate();
}
