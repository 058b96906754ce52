/*
 * Pairs a version number with a chat id, named chat_id in JSON.
 */
package com.calmedor.android.app.network;

import com.google.gson.annotations.SerializedName;

class WMApi$ClearChatData
{

    private WMApi$ClearChatData()
    {
    }

    long version;
    @SerializedName("chat_id")
    int chat_id;
}
