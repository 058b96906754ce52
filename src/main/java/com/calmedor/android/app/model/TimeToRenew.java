/*
 * Holds the time_to_renew value from JSON as a long in timeLeft, which toString prints.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class TimeToRenew {
    @SerializedName("time_to_renew") public long timeLeft;

    @Override
    public String toString() {
        return "TimeToRenew{" +
                "timeLeft=" + timeLeft +
                '}';
    }
}
