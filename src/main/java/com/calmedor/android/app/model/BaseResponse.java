/*
 * Generic envelope of a result string, a message string and a typed data payload; the constants
 * list known result and message values.
 */
package com.calmedor.android.app.model;

public class BaseResponse<T> {

    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_CHAT = "chat";
    public static final String RESULT_ERROR = "error";

    public static final String MESSAGE_REGISTER = "register";
    public static final String MESSAGE_EMAIL_NOT_VERIFIED = "email_not_verified";

    public String result;
    public String message;
    public T data;
}
