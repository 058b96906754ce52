/*
 * Rebuilds Sticker objects from a Parcel through Sticker's parcel constructor and allocates
 * Sticker arrays for the Parcelable framework.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

final class StickerCreator implements Parcelable.Creator<Sticker> {
	@Override
	public Sticker createFromParcel(final Parcel source) {
		return new Sticker(source);
	}

	@Override
	public Sticker[] newArray(final int size) {
		return new Sticker[size];
	}
}
