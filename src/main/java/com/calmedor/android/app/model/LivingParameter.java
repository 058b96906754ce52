/*
 * Supplies the living-situation profile parameter: six stored values, each paired by position with
 * a string resource. NONE comes first and pairs with resource 0, meaning no text. Each call to
 * getInstance builds a new instance, and the private constructor keeps creation to that method.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class LivingParameter extends Parameter {

    private static final String PARENTS = "parents";
    private static final String HOUSEMATES = "housemates";
    private static final String DORMITORY = "dormitory";
    private static final String ALONE = "alone";
    private static final String PARTNER = "partner";

    public static LivingParameter getInstance() {
        return new LivingParameter();
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        List<String> values = new ArrayList<>();
        values.add(NONE);
        values.add(PARENTS);
        values.add(HOUSEMATES);
        values.add(DORMITORY);
        values.add(ALONE);
        values.add(PARTNER);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> stringResIds = new ArrayList<>();
        stringResIds.add(0);
        stringResIds.add(R.string.profile_living_parents);
        stringResIds.add(R.string.profile_living_housemates);
        stringResIds.add(R.string.profile_living_dormitory);
        stringResIds.add(R.string.profile_living_alone);
        stringResIds.add(R.string.profile_living_partner);
        return stringResIds;
    }

    @NonNull
    @Override
    public String getName() {
        return Name.LIVING;
    }

    private LivingParameter() {
    }
}
