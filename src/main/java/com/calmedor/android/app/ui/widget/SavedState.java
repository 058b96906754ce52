/*
 * Carries one int scroll position through a Parcel on top of a view's base saved state. The Parcel
 * constructor reads the int right after the superclass state, matching the order writeToParcel
 * writes it, so these two must change together.
 */
package com.calmedor.android.app.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState {

    /**
     * The system uses CREATOR to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

        @Override
        public SavedState createFromParcel(Parcel source) {
            return new SavedState(source);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }

    };

    public int scrollPosition;

    /**
     * Used when saving state; scrollPosition stays 0 until it is assigned.
     */
    SavedState(Parcelable superState) {
        super(superState);
    }

    public SavedState(Parcel source){
        super(source);
        scrollPosition = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(scrollPosition);
    }

    @Override
    public String toString() {
        return "CustomScrollView.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " scrollPosition=" + scrollPosition + "}";
    }
}
