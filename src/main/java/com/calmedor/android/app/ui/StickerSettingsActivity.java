/*
 * Hosts StickerSettingsFragment in a single pane; on back press it takes the family list with
 * freshly numbered order indices from the fragment and returns it as a RESULT_OK result under
 * EXTRA_STICKER_FAMILIES.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calmedor.android.app.model.StickerFamily;

import java.util.ArrayList;

public class StickerSettingsActivity extends SinglePaneActivity {

    public static final String EXTRA_STICKER_FAMILIES = "extra_sticker_families";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBackNavigation();
    }

    @Override
    protected Fragment onCreatePane() {
        return new StickerSettingsFragment();
    }

    @Override
    public void onBackPressed() {
        // With no fragment no result is set, so the caller gets the default result.
        if (getFragment() != null) {
            ArrayList<StickerFamily> stickerFamilies =
                    ((StickerSettingsFragment) getFragment()).saveStickersOrder();
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EXTRA_STICKER_FAMILIES, stickerFamilies);
            // The result is set before the superclass handles back, so it is already in place when
            // the activity finishes.
            setResult(RESULT_OK, data);
        }

        super.onBackPressed();
    }
}
