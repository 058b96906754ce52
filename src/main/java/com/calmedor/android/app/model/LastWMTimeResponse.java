/*
 * Response envelope whose payload holds one long, read from the JSON field "time_to_renew".
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class LastWMTimeResponse extends BaseResponse<LastWMTimeResponse.LastWTime> {

    public static class LastWTime{

        @SerializedName("time_to_renew")
        public long timeLeft;

    }
}
