/*
 * Holds IDs of four XML resources of type 0x06, entries 0 to 3, which can be read through
 * Resources.getXml.
 */
package com.calmedor.android.app;

public final class R$xml {
    public static final int analytics = 0x7f060000;
    public static final int analytics_global = 0x7f060001;
    public static final int developer_pref = 0x7f060002;
    public static final int global_tracker = 0x7f060003;
}
