/*
 * Models one sticker with an id, a url and a path, parcelable in that field order. Equality and
 * hashing use only the id, so copies with a different url or path count as equal.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Sticker implements Parcelable {
    public int id;
    public String url;
    public String path;

    public Sticker() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(path);
    }

    /**
     * Package-private; reads in the same order writeToParcel writes: the int, then the two
     * strings.
     */
    Sticker(Parcel in) {
        id = in.readInt();
        url = in.readString();
        path = in.readString();
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Sticker)) {
            return false;
        }
        Sticker sticker = (Sticker) o;
        return id == sticker.id;
    }

    @Override
    public int hashCode() {
        // Mixes in only the id, matching equals; for id 5 this gives 28 * 31 + 5 = 873.
        int code = 28;
        code = code * 31 + id;
        return code;
    }

    @Override
    public String toString() {
        // Uses the fully qualified class name, unlike the simple name used by the user classes.
        return Sticker.class.getName()
                + "[id=" + id
                + ", url=" + url
                + ", path=" + path
                + "]";
    }

}
