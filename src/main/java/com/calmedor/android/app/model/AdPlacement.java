/*
 * Source-retained annotation used as a holder of int codes for ad positions, with UNKNOWN as 0.
 */
package com.calmedor.android.app.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdPlacement {
    int UNKNOWN = 0;
    int MENU = 1;
    int CHATS = 2;
    int NOTIFICATIONS = 3;
    int PROFILE = 4;
}
