/*
 * Gson type token that keeps the generic type StateResponse of VisitorsData at runtime, so a
 * response body can be deserialised into it.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;

class VisitorsResponseToken
        extends TypeToken<StateResponse<VisitorsActivity.VisitorsData>> {
    final VisitorsActivity.VisitorsAdapter adapter;

    VisitorsResponseToken(VisitorsActivity.VisitorsAdapter adp) {
        adapter = adp;
    }
}
