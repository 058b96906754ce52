/*
 * Captures the generic type StateResponse<NotificationsData> by subclassing Gson's TypeToken, so
 * JSON responses can be deserialized into it.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;

class NotificationsDataTypeToken extends TypeToken<StateResponse<NotificationsData>> {
    final NotificationsAdapter adapter;

    NotificationsDataTypeToken(NotificationsAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
