/*
 * Adds a top-level balance to any response; it stays -1 unless set.
 */
package com.calmedor.android.app.model;

public class BaseBalanceResponse<T> extends BaseResponse<T> {

    public int balance = -1;
}
