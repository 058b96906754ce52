/*
 * Holds one profile photo, carried by Gson, by Parcel and by a JSON form whose keys match the Gson
 * names. Equality uses ids when both photos have one, and otherwise compares urls. The natural
 * order puts avatar photos first and sorts the rest by id. JSONNER needs only the id; every other
 * field falls back to a default when it is missing.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.calmedor.android.app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable, Jsonable, Comparable<Photo> {

    public int id;
    @SerializedName(value = "is_avatar")
    public byte isAvatar;
    public String url;
    @SerializedName(value = "url_small")
    public String smallUrl;
    public String description;
    @SerializedName(value = "count_like")
    public int likeCount;
    @SerializedName(value = "is_liked")
    public int isLiked;

    /**
     * When both ids are nonzero, only the ids decide; for example, ids 4 and 4 are equal even if
     * the urls differ. If either id is 0, the urls decide, and two null urls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Photo))
            return false;
        Photo photo = (Photo) o;
        return id != 0 && photo.id != 0 ? id == photo.id :
                url == null ? photo.url == null : url.equals(photo.url);
    }

    @Override
    public int hashCode() {
        // Equal photos may share only an id or only a url, and such pairs link every id with every
        // url, so one fixed value is the only hash that equal photos always share.
        return 18;
    }

    @Override
    public String toString() {
        return Photo.class.getSimpleName() + "[id=" + id + ", isAvatar=" + isAvatar + ", url=" + url + ", smallUrl="
                + smallUrl + ", description=" + description + ", likeCount=" + likeCount + ", isLiked=" + isLiked
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeByte(this.isAvatar);
        dest.writeString(this.url);
        dest.writeString(this.smallUrl);
        dest.writeString(this.description);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.isLiked);
    }

    @Override
    public String toJson() {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("is_avatar", this.isAvatar);
            json.put("url", this.url);
            json.put("url_small", this.smallUrl);
            json.put("description", this.description);
            json.put("count_like", this.likeCount);
            json.put("is_liked", this.isLiked);
            result = json.toString();
        } catch (JSONException e) {
            LogUtils.et(Photo.class.getSimpleName(), "Can't build json string.");
        }
        return result;
    }

    @Override
    public int compareTo(@NonNull Photo other) {
        int result = isAvatar - other.isAvatar;
        if (result == 0) {
            result = id - other.id;
            return result;
        }
        return other.isAvatar - isAvatar;

    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected Photo(Parcel in) {
        this.id = in.readInt();
        this.isAvatar = in.readByte();
        this.url = in.readString();
        this.smallUrl = in.readString();
        this.description = in.readString();
        this.likeCount = in.readInt();
        this.isLiked = in.readInt();
    }

    public Photo() {}

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public static final Jsonable.Jsonner<Photo> JSONNER = new Jsonable.Jsonner<Photo>() {
        @Override
        Photo fromJson(String json) {
            Photo result = null;
            try {
                JSONObject jsonPhoto = new JSONObject(json);
                result = new Photo();
                result.id = jsonPhoto.getInt("id");
                result.isAvatar = (byte) jsonPhoto.optInt("is_avatar");
                result.url = jsonPhoto.optString("url");
                result.smallUrl = jsonPhoto.optString("url_small");
                result.description = jsonPhoto.optString("description");
                result.likeCount = jsonPhoto.optInt("count_like");
                result.isLiked = jsonPhoto.optInt("is_liked");
            } catch (JSONException e) {
                LogUtils.et(Photo.class.getSimpleName(), "Wrong Photo object: " + json);
                result = null;
            }
            return result;
        }
    };
}
