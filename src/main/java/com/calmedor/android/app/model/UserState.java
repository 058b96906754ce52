/*
 * Holds counters and flags for the current user, read from JSON by Gson, with snake_case keys
 * mapped to camelCase fields.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class UserState {
    public int balance;
    public int request;
    public int message;
    public int visitor;
    public int notification;
    public int calmedor;
    /**
     * Read from "is_in_top" as a number, not a boolean.
     */
    @SerializedName("is_in_top")
    public int isInTop;
    @SerializedName("show_rate_popup")
    public boolean showRatePopup;
    @SerializedName("is_novice")
    public boolean isNovice;
    public int rating;
    @SerializedName("top_views")
    public int topViews;
}
