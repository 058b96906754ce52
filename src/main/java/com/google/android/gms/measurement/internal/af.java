/*
 * Immutable record of a user attribute holding its origin, name, timestamp and value. The
 * constructor requires a non-empty origin and name and a non-null value, and UserAttributeParcel
 * can be built from it.
 */
package com.google.android.gms.measurement.internal;

import com.google.android.gms.common.internal.Preconditions;

class af
{
    final String a;
    final String b;
    final long c;
    final Object d;

    af(String origin, String name, long timestamp, Object value)
    {
        Preconditions.checkNotEmpty(origin);
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotNull(value);
        this.a = origin;
        this.b = name;
        this.c = timestamp;
        this.d = value;
    }
}
