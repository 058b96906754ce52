/*
 * Builds a table from each Type ordinal to a case number, DOUBLE to 1 and BIG to 2, so code can
 * switch on Type.
 */
package com.calmedor.android.app.ui;

// Maps NearbyActivity$Type constants to switch case labels.
class NearbyActivity$11 {
    static final int[] $SwitchMap$com$calmedor$android$app$ui$NearbyActivity$Type = new int[Type.values().length];

    static {
        // Each assignment has its own try, so a missing constant leaves only its slot at 0 and the
        // other entry is still set.
        try {
            $SwitchMap$com$calmedor$android$app$ui$NearbyActivity$Type[Type.DOUBLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$calmedor$android$app$ui$NearbyActivity$Type[Type.BIG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
