/*
 * Reads and writes UserAttributeParcel in the SafeParcel format. Each field is written under a
 * numeric id inside an object header. The reader loops over the headers until the recorded end and
 * assigns each field by its id. Ids 1 to 7 map to the version code, name, timestamp, long value,
 * float value, string value and origin, and the writer and reader must keep this mapping in step.
 */
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ae implements Parcelable.Creator
{
    static void a(UserAttributeParcel userAttributeParcel, Parcel out, int flags)
    {
        int i = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, userAttributeParcel.a);
        // The false flag means a null value is left out rather than written as a null field, so
        // the reader keeps its default for it.
        SafeParcelWriter.writeString(out, 2, userAttributeParcel.b, false);
        SafeParcelWriter.writeLong(out, 3, userAttributeParcel.c);
        SafeParcelWriter.writeLongObject(out, 4, userAttributeParcel.d, false);
        SafeParcelWriter.writeFloatObject(out, 5, userAttributeParcel.e, false);
        SafeParcelWriter.writeString(out, 6, userAttributeParcel.f, false);
        SafeParcelWriter.writeString(out, 7, userAttributeParcel.g, false);
        SafeParcelWriter.finishObjectHeader(out, i);
    }

    public UserAttributeParcel a(Parcel parcel)
    {
        String origin = null;
        // validateObjectHeader returns this object's end position, which stops the loop.
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        // These defaults stand for any field the parcel does not contain, such as the nulls the
        // writer skipped.
        long timestamp = 0L;
        String stringValue = null;
        Float floatValue = null;
        Long longValue = null;
        String name = null;
        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    name = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    timestamp = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    longValue = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLongObject(parcel, header);
                    break;
                case 5:
                    floatValue = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readFloatObject(parcel, header);
                    break;
                case 6:
                    stringValue = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    origin = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel that carries extra fields can still be
                    // read.
                    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // A position past the end means a field ran beyond the object's recorded size, so the
        // parcel is rejected.
        if (parcel.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end, parcel);
        }
        return new UserAttributeParcel(versionCode, name, timestamp, longValue, floatValue, stringValue, origin);
    }

    /**
     * Allocates an empty array of the given length for Parcelable array reading.
     */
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
        return a(size);
    }
}
