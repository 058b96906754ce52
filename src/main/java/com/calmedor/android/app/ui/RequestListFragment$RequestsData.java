package com.calmedor.android.app.ui;

import com.google.a.a.c_2;
import com.calmedor.android.app.model.RequestUser;

import java.util.List;

/**
 * Page payload; timeLeft above zero marks incoming requests as opened.
 */
public class RequestListFragment$RequestsData {

    @c_2(a = "requests_count")
    public int requestsCount;

    @c_2(a = "time_to_renew")
    public long timeLeft;

    public List<RequestUser> requests;
}
