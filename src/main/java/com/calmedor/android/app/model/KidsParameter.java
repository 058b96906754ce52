/*
 * Supplies the kids profile parameter: four stored values, each paired by position with a string
 * resource. The first pair is NONE with resource 0, meaning no text is shown for it. Each call to
 * getInstance builds a new instance.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class KidsParameter extends Parameter {

    private static final String NEVER = "never";
    private static final String SOMEDAY = "someday";
    private static final String HAVE = "have";

    public static KidsParameter getInstance() {
        return new KidsParameter();
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        List<String> values = new ArrayList<>();
        values.add(NONE);
        values.add(NEVER);
        values.add(SOMEDAY);
        values.add(HAVE);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> stringResIds = new ArrayList<>();
        stringResIds.add(0);
        stringResIds.add(R.string.profile_kids_never);
        stringResIds.add(R.string.profile_kids_someday);
        stringResIds.add(R.string.profile_kids_have);
        return stringResIds;
    }

    @NonNull
    @Override
    public String getName() {
        return Name.KIDS;
    }

    private KidsParameter() {
    }
}
