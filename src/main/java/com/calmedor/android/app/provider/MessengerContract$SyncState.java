/*
 * Three byte codes, 0 to 2, for the state held in a sync column.
 */
package com.calmedor.android.app.provider;

public interface MessengerContract$SyncState {
    byte SHOULD_SYNC = 0x00;

    byte FAILED_SYNC = 0x01;

    byte ALREADY_SYNC = 0x02;
}
