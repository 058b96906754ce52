/*
 * Defines the smoking choices as two index-aligned lists: the values none, no, anti and yes, and
 * their display string resource ids, with 0 paired to none.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class SmokingParameter extends Parameter {
    /**
     * Creates a new object each time rather than sharing one; the constructor is private.
     */
    public static SmokingParameter getInstance() {
        return new SmokingParameter();
    }

    @NonNull
    @Override
    public String getName() {
    	return "smoking";
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        // Order matters: the value at each index must match the resource id at the same index in
        // addStringResIds.
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(NO);
        values.add(ANTI);
        values.add(YES);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        resIds.add(0);
        resIds.add(R.string.profile_smoking_no);
        resIds.add(R.string.profile_smoking_anti);
        resIds.add(R.string.profile_smoking_yes);
        return resIds;
    }

    private static final String NO = "no";
    private static final String ANTI = "anti";
    private static final String YES = "yes";

    private SmokingParameter() {
        super();
    }
}
