/*
 * Captures the generic type StateResponse<RequestListFragment$RequestsData> so Gson can parse a
 * response into it; the adapter reference is only stored.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;

class RequestsDataResponseType extends TypeToken<StateResponse<RequestListFragment$RequestsData>> {
    final RequestListFragment.RequestsAdapter adapter;

    RequestsDataResponseType(RequestListFragment.RequestsAdapter requestsAdapter) {
        super();
        this.adapter = requestsAdapter;
    }
}
