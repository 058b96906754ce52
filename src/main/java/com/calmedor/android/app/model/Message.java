/*
 * Describes one chat message as mapped by Gson, where the annotations bind snake_case JSON keys to
 * these fields. Identity is the pair of message id and chat id, so equal ids in different chats
 * are different messages.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class Message {

    public int id;
    @SerializedName(value = "chat_id")
    public int chatId;
    @SerializedName(value = "author_id")
    public int authorId;
    @SerializedName(value = "is_deleted")
    public int isDeleted;
    public String message;
    public String timesend;
    public String timeread;
    @SerializedName(value = "check_id")
    public long checkId;
    public String version;
    @SerializedName(value = "is_read")
    public byte isRead;
    @SerializedName(value = "sticker_id")
    public int stickerId;

    /**
     * Only id and chatId are compared; text, times and read state are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message))
            return false;
        Message messageDb = (Message) o;
        if (this.id != messageDb.id) return false;
        if (this.chatId != messageDb.chatId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id;
        result = 31 * result + chatId;
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName()
                + "[id=" + id
                + ", message=" + message
                + ", version=" + version
                + ", timesend=" + timesend
                + ", timeread=" + timeread
                + ", isRead=" + isRead
                + ", checkId=" + checkId
                + ", chatId=" + chatId
                + ", authorId=" + authorId
                + ", isDeleted=" + isDeleted
                + ",stickerId=" + stickerId
                + "]";
    }
}
