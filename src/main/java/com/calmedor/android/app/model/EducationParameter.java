/*
 * Package-private Parameter subclass named education with four option codes, none first, each
 * paired with a string resource.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class EducationParameter extends Parameter {
    private static final String SCHOOL = "school";
    private static final String COLLEGE = "college";
    private static final String DEGREE = "degree";

    /**
     * Returns a fresh instance on each call rather than a shared one.
     */
    public static EducationParameter getInstance() {
        return new EducationParameter();
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        // Same order and length as addStringResIds: position 3 is degree in both lists.
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(SCHOOL);
        values.add(COLLEGE);
        values.add(DEGREE);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        // 0 sits opposite none, which has no text resource.
        resIds.add(0);
        resIds.add(R.string.profile_education_school);
        resIds.add(R.string.profile_education_college);
        resIds.add(R.string.profile_education_degree);
        return resIds;
    }

    @NonNull
    @Override
    public String getName() {
        return "education";
    }

    private EducationParameter() {
    }
}
