/*
 * Models a sticker set with its stickers, name, price and preview, plus a list position, install
 * state, download progress, local preview path and an isNew value. All eleven fields travel
 * through a Parcel in one order shared by writeToParcel and the private Parcel constructor, with
 * the stickers written as a typed list of Sticker. Equality and hash code depend only on the id.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StickerFamily implements Parcelable {
    public int id;
    public String name;
    public float price;
    @SerializedName("is_added") public int isAdded;
    @SerializedName("preview_url") public String previewUrl;
    public List<Sticker> stickers;
    /** Позиция в списке наборов */
    public int orderIndex = -1;
    /** Статус установки, по умолчанию 0 */
    public int isInstalled = 0;
    /** Прогресс загрузки набора, по умолчанию -2 */
    public int progress = -2;
    /** Путь к превьюшке */
    public String previewPath;
    public int isNew = 0;

    /**
     * The field initialisers run here, so objects made through this constructor start with
     * orderIndex -1, isInstalled 0 and progress -2.
     */
    public StickerFamily() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the stickers into a new ArrayList, so the field is never null after unparceling, even
     * when a null list was written.
     */
    private StickerFamily(Parcel in) {
        id = in.readInt();
        name = in.readString();
        price = in.readFloat();
        isAdded = in.readInt();
        previewUrl = in.readString();
        stickers = new ArrayList<>();
        in.readTypedList(stickers, Sticker.CREATOR);
        orderIndex = in.readInt();
        isInstalled = in.readInt();
        progress = in.readInt();
        previewPath = in.readString();
        isNew = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // price is a float, so it is written with writeFloat and must be read back with readFloat
        // to keep the byte layout in step.
        dest.writeFloat(price);
        dest.writeInt(isAdded);
        dest.writeString(previewUrl);
        dest.writeTypedList(stickers);
        dest.writeInt(orderIndex);
        dest.writeInt(isInstalled);
        dest.writeInt(progress);
        dest.writeString(previewPath);
        dest.writeInt(isNew);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StickerFamily)) {
            return false;
        }
        StickerFamily family = (StickerFamily) o;
        return id == family.id;
    }

    @Override
    public int hashCode() {
        // Uses seed 27, not Sticker's 28; id 5 gives 27 * 31 + 5 = 842.
        int code = 27;
        code = code * 31 + id;
        return code;
    }

    @Override
    public String toString() {
        return StickerFamily.class.getName()
                + "[id=" + id
                + ", name=" + name
                + ", price=" + price
                + ", isAdded=" + isAdded
                + ", previewUrl=" + previewUrl
                + ", stickers=(" + stickers + ")"
                + ", orderIndex=" + orderIndex
                + ", isInstalled=" + isInstalled
                + ", progress=" + progress
                + ", previewPath=" + previewPath
                + ", isNew=" + isNew
                + "]";
    }

    public static final Parcelable.Creator<StickerFamily> CREATOR = new Parcelable.Creator<StickerFamily>() {
        @Override
        public StickerFamily createFromParcel(Parcel in) {
            return new StickerFamily(in);
        }

        @Override
        public StickerFamily[] newArray(int size) {
            return new StickerFamily[size];
        }
    };
}
