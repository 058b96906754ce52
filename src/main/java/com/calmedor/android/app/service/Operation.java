/*
 * Integer codes for background operations, for example USER_UPDATE_QUIETLY, which
 * PushIntentService passes under OperationIntentService.EXTRA_OPERATION; the codes skip numbers,
 * so a new code must not repeat an existing one.
 */
package com.calmedor.android.app.service;

public interface Operation {
    int USER_UPDATE = 1;
    int USER_UPDATE_QUIETLY = 2;
    int USER_LOGOUT = 3;
    int RESEND_EMAIL = 4;
    int USER_LOCAL_AVATAR_MEDIUM_UPDATE = 5;
    int USER_DELETE = 8;
    int COUNTRY_GEOCODER = 9;
    int VERSION_CHECK = 10;
    int PHOTO_DELETE = 11;
    int CLEAR_CHAT = 15;
    int SEEN_TOP = 16;
    int UPDATE_PRICES = 18;
}
