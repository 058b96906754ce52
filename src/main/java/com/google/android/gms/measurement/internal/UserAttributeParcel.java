/*
 * Holds one user attribute: its name, timestamp and origin. The value is split across three
 * nullable typed fields (Long, Float, String) so it can be parcelled. ae writes and reads these
 * fields by id, and a() joins them back into one value. An instance is built from raw parcelled
 * fields, from an af record, or from a name plus an untyped value.
 */
package com.google.android.gms.measurement.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class UserAttributeParcel implements SafeParcelable
{
    public static final ae CREATOR = new ae();
    public final int a;
    public final String b;
    public final long c;
    public final Long d;
    public final Float e;
    public final String f;
    public final String g;

    /**
     * Stores every field as given without checks; ae uses this constructor after reading a parcel.
     */
    UserAttributeParcel(int versionCode, String name, long timestamp, Long longValue, Float floatValue, String stringValue, String origin)
    {
        this.a = versionCode;
        this.b = name;
        this.c = timestamp;
        this.d = longValue;
        this.e = floatValue;
        this.f = stringValue;
        this.g = origin;
    }

    UserAttributeParcel(af data)
    {
        // Maps the af fields: b is the name, c the timestamp, d the value and a the origin.
        this(data.b, data.c, data.d, data.a);
    }

    UserAttributeParcel(String name, long timestamp, Object value, String origin)
    {
        Preconditions.checkNotEmpty(name);
        a = 1;
        b = name;
        c = timestamp;
        g = origin;
        // The value is stored in exactly one of the typed fields.
        if(value == null)
        {
            d = null;
            e = null;
            f = null;
        } else if(value instanceof Long)
        {
            d = (Long)value;
            e = null;
            f = null;
        } else if(value instanceof Float)
        {
            d = null;
            e = (Float)value;
            f = null;
        } else if(value instanceof String)
        {
            d = null;
            e = null;
            f = (String)value;
        } else
        {
            // Any other type, for example an Integer or a Double, is rejected, so callers must
            // convert to Long or Float first.
            throw new IllegalArgumentException("User attribute given of un-supported type");
        }
    }

    /**
     * Checks Long, then Float, then String, so if several are set the Long wins; returns null when
     * none is set.
     */
    public Object a()
    {
        if (d != null)
        {
            return d;
        }

        if (e != null)
        {
            return e;
        }

        if (f != null)
        {
            return f;
        }

        return null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        ae.a(this, parcel, flags);
    }
}
