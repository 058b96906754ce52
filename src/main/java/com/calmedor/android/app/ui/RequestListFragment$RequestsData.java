/*
 * Gson fills this from a JSON response holding a request count, a renewal time and a list of
 * request users.
 */
package com.calmedor.android.app.ui;

import com.google.gson.annotations.SerializedName;
import com.calmedor.android.app.model.RequestUser;

import java.util.List;

public class RequestListFragment$RequestsData {

    @SerializedName(value = "requests_count")
    public int requestsCount;

    /**
     * The JSON key "time_to_renew" is read into timeLeft.
     */
    @SerializedName(value = "time_to_renew")
    public long timeLeft;

    /**
     * With no annotation, Gson matches the JSON key "requests".
     */
    public List<RequestUser> requests;
}
