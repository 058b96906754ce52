/*
 * Gives the int IDs of the app's menu resources, for calls such as MenuInflater.inflate. Here the
 * type byte is 0x11, so bcrop_menu_activity = 0x7f110000 is entry 0 and sticker_market =
 * 0x7f11000d is entry 13 of 14.
 */
package com.calmedor.android.app;

public final class R$menu {
    public static final int bcrop_menu_activity = 0x7f110000;
    public static final int browse = 0x7f110001;
    public static final int chat = 0x7f110002;
    public static final int chat_context = 0x7f110003;
    public static final int crop = 0x7f110004;
    public static final int debug = 0x7f110005;
    public static final int delete = 0x7f110006;
    public static final int editprofile = 0x7f110007;
    public static final int login = 0x7f110008;
    public static final int messenger_context = 0x7f110009;
    public static final int profile = 0x7f11000a;
    public static final int questionnaire = 0x7f11000b;
    public static final int request = 0x7f11000c;
    public static final int sticker_market = 0x7f11000d;
}
