/*
 * Holds the URL and pixel size of one image, built from a JSON object or restored from a Parcel.
 * writeToParcel and the Parcel constructor must handle the same three fields in the same order:
 * url, width, height.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One resolution of an Instagram media item: its URL and size.
 */
public class InstagramImage implements Parcelable {

    public String url;

    public int width;

    public int height;

    public InstagramImage() {
    }

    /**
     * Reads {"url", "width", "height"}; null for a null object.
     */
    public static InstagramImage fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        InstagramImage image = new InstagramImage();
        // The null fallback leaves url null when the key is absent. optInt gives 0 for a missing
        // or non-numeric width or height.
        image.url = json.optString("url", null);
        image.width = json.optInt("width");
        image.height = json.optInt("height");
        return image;
    }

    @Override
    public String toString() {
        return InstagramImage.class.getName() + "[url=" + url + ", width=" + width + ", height=" + height + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Reads in the exact order writeToParcel wrote; adding a field means adding it to both at the
     * same position.
     */
    protected InstagramImage(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<InstagramImage> CREATOR = new Creator<InstagramImage>() {
        public InstagramImage createFromParcel(Parcel source) {
            return new InstagramImage(source);
        }

        public InstagramImage[] newArray(int size) {
            return new InstagramImage[size];
        }
    };
}
