/*
 * Public Parameter subclass named gender with exactly two codes, male and female, each with its
 * label resource.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class GenderParameter extends Parameter {
    public static final String MALE = "male";
    public static final String FEMALE = "female";

    /**
     * Creates a new instance on each call.
     */
    public static GenderParameter getInstance() {
        return new GenderParameter();
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        // Unlike the drinking and education lists there is no none entry, so position 0 is male;
        // addStringResIds keeps the same order.
        List<String> values = new ArrayList<>();
        values.add(MALE);
        values.add(FEMALE);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        resIds.add(R.string.edit_profile_male_text);
        resIds.add(R.string.edit_profile_female_text);
        return resIds;
    }

    @NonNull
    @Override
    public String getName() {
        return "gender";
    }

    private GenderParameter() {
    }
}
