/*
 * Response model whose payload, parsed by Gson, holds one long from the JSON key time_to_renew.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class TimeLeftResponse extends BaseResponse<TimeLeftResponse.TimeLeft> {
    public static class TimeLeft {
        /**
         * The annotation binds the JSON key, so renaming the field keeps parsing intact.
         */
        @SerializedName(value = "time_to_renew")
        public long timeLeft;
    }
}
