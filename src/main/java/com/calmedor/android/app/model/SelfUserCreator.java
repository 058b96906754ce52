/*
 * Rebuilds SelfUser objects from a Parcel via SelfUser's package-private parcel constructor and
 * allocates SelfUser arrays for the Parcelable framework.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SelfUserCreator implements Parcelable.Creator<SelfUser> {
	@Override
	public SelfUser createFromParcel(final Parcel parcel) {
		return new SelfUser(parcel);
	}
	
	@Override
	public SelfUser[] newArray(final int size) {
		return new SelfUser[size];
	}
}
