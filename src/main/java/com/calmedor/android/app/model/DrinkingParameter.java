/*
 * Package-private Parameter subclass named drinking that offers five option codes, with none
 * first, each paired with a string resource.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class DrinkingParameter extends Parameter {
    private static final String NO = "no";
    private static final String ANTI = "anti";
    private static final String YES = "yes";
    private static final String COMPANY = "company";

    /**
     * Builds a new instance on every call; no instance is cached.
     */
    public static DrinkingParameter getInstance() {
        return new DrinkingParameter();
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        // Kept in the same order and length as addStringResIds, so position 2 holds anti here and
        // the anti string there.
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(NO);
        values.add(ANTI);
        values.add(YES);
        values.add(COMPANY);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        // 0 sits opposite none, which has no text resource; Android never assigns 0 as a resource
        // id.
        resIds.add(0);
        resIds.add(R.string.profile_drinking_no);
        resIds.add(R.string.profile_drinking_anti);
        resIds.add(R.string.profile_drinking_yes);
        resIds.add(R.string.profile_drinking_company);
        return resIds;
    }

    @NonNull
    @Override
    public String getName() {
        return "drinking";
    }

    private DrinkingParameter() {
    }
}
