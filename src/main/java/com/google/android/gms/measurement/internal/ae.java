package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b_2;
import com.google.android.gms.common.internal.safeparcel.c_2;

public class ae implements Parcelable.Creator
{
    /**
     * Field ids 1 to 7 here must stay in step with the ids read in a(Parcel), or values land in
     * the wrong fields.
     */
    static void a(UserAttributeParcel userAttributeParcel, Parcel out, int flags)
    {
        int i = c_2.a(out);
        c_2.a(out, 1, userAttributeParcel.a);
        c_2.a(out, 2, userAttributeParcel.b, false);
        c_2.a(out, 3, userAttributeParcel.c);
        c_2.a(out, 4, userAttributeParcel.d, false);
        c_2.a(out, 5, userAttributeParcel.e, false);
        c_2.a(out, 6, userAttributeParcel.f, false);
        c_2.a(out, 7, userAttributeParcel.g, false);
        c_2.a(out, i);
    }

    public UserAttributeParcel a(Parcel parcel)
    {
        // A field absent from the parcel keeps its default, so a missing field 1 yields version
        // code 0.
        String origin = null;
        int end = com.google.android.gms.common.internal.safeparcel.a_2.b(parcel);
        int versionCode = 0;
        long timestamp = 0L;
        String stringValue = null;
        Float floatValue = null;
        Long longValue = null;
        String name = null;
        // Fields are matched by id, not by position, so write order does not matter to this loop.
        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.a_2.a(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.a_2.a(header)) {
                case 1:
                    versionCode = com.google.android.gms.common.internal.safeparcel.a_2.e(parcel, header);
                    break;
                case 2:
                    name = com.google.android.gms.common.internal.safeparcel.a_2.l(parcel, header);
                    break;
                case 3:
                    timestamp = com.google.android.gms.common.internal.safeparcel.a_2.g(parcel, header);
                    break;
                case 4:
                    longValue = com.google.android.gms.common.internal.safeparcel.a_2.h(parcel, header);
                    break;
                case 5:
                    floatValue = com.google.android.gms.common.internal.safeparcel.a_2.j(parcel, header);
                    break;
                case 6:
                    stringValue = com.google.android.gms.common.internal.safeparcel.a_2.l(parcel, header);
                    break;
                case 7:
                    origin = com.google.android.gms.common.internal.safeparcel.a_2.l(parcel, header);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.a_2.b(parcel, header);
                    break;
            }
        }
        // Ending anywhere but exactly at end means the sizes disagree; that throws b_2.
        if (parcel.dataPosition() != end) {
            throw new b_2("Overread allowed size end=" + end, parcel);
        }
        // This constructor does not enforce the one-value rule, so a parcel may set several typed
        // values.
        return new UserAttributeParcel(versionCode, name, timestamp, longValue, floatValue, stringValue, origin);
    }

    public UserAttributeParcel[] a(int size)
    {
        return new UserAttributeParcel[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size)
    {
        // Parcelable.Creator requires this to build typed arrays.
        return a(size);
    }
}
