/*
 * Extends the response envelope with a status string, whose known values are the three constants,
 * plus is_wc, blocked_id and wc_count, which starts at -1.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class ChatBaseResponse<T> extends BaseResponse<T> {
    public static final String STATUS_CHAT = "chat";
    public static final String STATUS_WANNA_MEET = "calmedor";
    public static final String STATUS_BLOCKED = "blocked";

    public String status;

    @SerializedName("is_wc")
    public byte isWC;

    @SerializedName("blocked_id")
    public int blockedId;

    @SerializedName("wc_count")
    public int wcCount = -1;
}
