/*
 * Holds IDs of quantity strings of type 0x0a, read with Resources.getQuantityString, which picks a
 * wording form from a count.
 */
package com.calmedor.android.app;

public final class R$plurals {
    public static final int distance_unit_km = 0x7f0a0000;
    public static final int distance_unit_mile = 0x7f0a0001;
    public static final int message = 0x7f0a0002;
    public static final int year = 0x7f0a0003;
}
