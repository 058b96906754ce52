/*
 * String constants naming the push notification kinds; fields of this package-private interface
 * are implicitly public static final, so only this package can read them.
 */
package com.calmedor.android.app.service;

interface NotificationType {
    String REQUEST = "requestCalmedor";
    String MATCH = "calmedor";
    String CANCEL = "cancelCalmedor";
    String CHAT = "chat";
    String COMMON = "common";
    String VISITOR = "visitor";
    String BLOCK = "block";
    String UNBLOCK = "unblock";
    String SURVEY = "survey";
    String PHOTO_LIKE = "photoLike";
    String PHOTO_DISLIKE = "photoDislike";
}
