/*
 * Rebuilds RequestUser objects from a Parcel through RequestUser's parcel constructor and
 * allocates typed arrays for the Parcelable framework.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

final class RequestUserCreator implements Parcelable.Creator<RequestUser> {
	@Override
	public RequestUser createFromParcel(final Parcel source) {
		return new RequestUser(source);
	}

	@Override
	public RequestUser[] newArray(final int size) {
		return new RequestUser[size];
	}
}
