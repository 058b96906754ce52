/*
 * Holds IDs of seven raw resource files, opened as byte streams through Resources.openRawResource.
 * They use type byte 0x07, with entries 0 to 6 in the listed order.
 */
package com.calmedor.android.app;

public final class R$raw {
    public static final int cropargb8888 = 0x7f070000;
    public static final int croprgb565 = 0x7f070001;
    public static final int gtm_analytics = 0x7f070002;
    public static final int rotateargb8888 = 0x7f070003;
    public static final int rotatergb565 = 0x7f070004;
    public static final int scaleargb8888 = 0x7f070005;
    public static final int scalergb565 = 0x7f070006;
}
