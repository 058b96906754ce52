/*
 * Holds the single mipmap ID, ic_launcher, as entry 0 of type 0x03.
 */
package com.calmedor.android.app;

public final class R$mipmap {
    public static final int ic_launcher = 0x7f030000;
}
