/*
 * Defines the sexuality choices as index-aligned lists of string values and display string
 * resource ids, five entries each, with none at index 0.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class SexualityParameter extends Parameter {
    public static SexualityParameter getInstance() {
        return new SexualityParameter();
    }

    @NonNull
    @Override
    public String getName() {
    	return "sexuality";
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(GAY);
        values.add(OPEN);
        values.add(STRAIGHT);
        values.add(BISEXUAL);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        // The 0 id keeps the lists aligned: none has no display string here, and gay sits at index
        // 1 in both lists.
        resIds.add(0);
        resIds.add(R.string.profile_sexuality_gay);
        resIds.add(R.string.profile_sexuality_open_minded);
        resIds.add(R.string.profile_sexuality_straight);
        resIds.add(R.string.profile_sexuality_bisexual);
        return resIds;
    }

    private static final String GAY = "gay";
    /**
     * The stored value is open-minded although the constant is named OPEN, so code comparing
     * values must use the hyphenated string.
     */
    private static final String OPEN = "open-minded";
    private static final String STRAIGHT = "straight";
    private static final String BISEXUAL = "bisexual";

    private SexualityParameter() {
        super();
    }
}
