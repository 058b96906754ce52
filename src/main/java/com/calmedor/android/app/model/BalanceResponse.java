/*
 * Response whose data payload holds a single integer balance.
 */
package com.calmedor.android.app.model;

public class BalanceResponse extends BaseResponse<BalanceResponse.Balance> {

    public static class Balance {
        public int balance;
    }
}
