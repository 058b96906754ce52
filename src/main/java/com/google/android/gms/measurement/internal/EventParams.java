/*
 * Wraps a Bundle of event parameters as a parcelable value. Callers read one parameter by key,
 * count the parameters, take a copy of the whole bundle, or walk the keys through a_2, which reads
 * the field b directly. Writing to a Parcel is passed to the static method of at, the class of
 * CREATOR.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Iterator;

public class EventParams implements SafeParcelable, Iterable<String>
{
    public static final at CREATOR = new at();
    public final int a;
    final Bundle b;
    
    /**
     * Stores the version code and bundle as given; unlike the other constructor, it does not check
     * the bundle for null.
     */
    EventParams(int i, Bundle bundle)
    {
        a = i;
        b = bundle;
    }

    EventParams(Bundle bundle)
    {
        Preconditions.checkNotNull(bundle);
        b = bundle;
        a = 1;
    }

    public int a()
    {
        return b.size();
    }

    /**
     * Returns null for a key that is not present, as Bundle.get does.
     */
    Object a(String s)
    {
        return b.get(s);
    }

    // Returns a copy so callers cannot change the stored parameters.
    public Bundle b()
    {
        return new Bundle(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public Iterator<String> iterator()
    {
        return new a_2(this);
    }

    @Override
    public String toString()
    {
        return b.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        at.a(this, parcel, i);
    }

}
