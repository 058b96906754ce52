package com.calmedor.android.app.model;

import com.google.a.a.c_2;

public class TimeLeftResponse extends BaseResponse<TimeLeftResponse.TimeLeft> {
    public static class TimeLeft {
        /**
         * Stored as a long, so large remaining times do not overflow an int.
         */
        @c_2(a = "time_to_renew")
        public long timeLeft;
    }
}
