/*
 * Holds one media item as an id plus three InstagramImage sizes, and can be passed between Android
 * components as a Parcelable. Equality and hashing use only the id, so two instances with
 * different images but the same id count as equal. Parceling writes the id and then thumb, lowRes
 * and standardRes, and the Parcel constructor reads them back in that same order.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InstagramMedia implements Parcelable {

    public String id;

    public InstagramImage thumb;

    public InstagramImage lowRes;

    public InstagramImage standardRes;

    /**
     * Compares ids only; two instances that both have a null id are equal.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;

        if (this != o) {
            if (!(o instanceof InstagramMedia)) {
                result = false;
            } else {
                final InstagramMedia other = (InstagramMedia) o;
                if (id == null) {
                    if (other.id != null) {
                        result = false;
                    }
                } else if (!id.equals(other.id)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Uses only the id, which keeps it consistent with equals. A null id hashes to 31 * 42 + 0 =
     * 1302.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 42;
        result = prime * result + ((id == null) ? 0 : id.hashCode());

        return result;
    }

    @Override
    public String toString() {
        return InstagramMedia.class.getName() + "[id=" + id + ", thumb=" + thumb + ", lowRes=" + lowRes
                + ", standardRes=" + standardRes + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor, or the fields will
     * be read back into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeParcelable(this.thumb, flags);
        dest.writeParcelable(this.lowRes, flags);
        dest.writeParcelable(this.standardRes, flags);
    }

    /**
     * Each image is read with the InstagramImage class loader so that nested parcelables can be
     * recreated.
     */
    protected InstagramMedia(Parcel in) {
        this.id = in.readString();
        this.thumb = in.readParcelable(InstagramImage.class.getClassLoader());
        this.lowRes = in.readParcelable(InstagramImage.class.getClassLoader());
        this.standardRes = in.readParcelable(InstagramImage.class.getClassLoader());
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<InstagramMedia> CREATOR = new Creator<InstagramMedia>() {
        public InstagramMedia createFromParcel(Parcel source) {
            return new InstagramMedia(source);
        }

        public InstagramMedia[] newArray(int size) {
            return new InstagramMedia[size];
        }
    };

    public InstagramMedia() {}
}
