/*
 * Integer constants for reward states, RECEIVED as 0 through CONFIRMED as 3.
 */
package com.calmedor.android.app.model;

public interface RewardStatus {
	int RECEIVED = 0;
	int SHOWN = 1;
	int UNCONFIRMED = 2;
	int CONFIRMED = 3;
}
