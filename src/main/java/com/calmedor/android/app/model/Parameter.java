/*
 * Models a profile attribute as an ordered list of stored values, each paired by index with a
 * string resource that is 0 when there is no text. The constructor collects both lists from the
 * subclass and rejects them if their sizes differ. getInstance maps an attribute name to its
 * subclass, or to an empty parameter for any other name. The lookup methods use a value's index to
 * find its resource and localized text. getItems fills positions that have no resource with a
 * placeholder text so that every position is kept.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Parameter {

    public static final String NONE = "none";

    private final List<String> mValues = new ArrayList<>();
    private final List<Integer> mStringResIds = new ArrayList<>();

    @NonNull
    public abstract String getName();

    @NonNull
    protected abstract List<String> addValues();

    @NonNull
    protected abstract List<Integer> addStringResIds();

    /**
     * Calls the subclass hooks before the subclass's own constructor body has run, so
     * implementations must build their lists without using the subclass's instance fields. A size
     * mismatch throws, which keeps each value index valid in mStringResIds.
     */
    protected Parameter() {
        mValues.addAll(addValues());
        mStringResIds.addAll(addStringResIds());
        if (mValues.size() != mStringResIds.size()) {
            throw new RuntimeException("Values and StringResIds size should be equals.");
        }
    }

    /**
     * The name must not be null, because a switch on a null string throws NullPointerException. An
     * unknown name yields a parameter named NONE with zero values.
     */
    public static Parameter getInstance(@NonNull String name) {
        switch (name) {
        case Parameter.Name.GENDER:
            return GenderParameter.getInstance();
        case Parameter.Name.DRINKING:
            return DrinkingParameter.getInstance();
        case Parameter.Name.EDUCATION:
            return EducationParameter.getInstance();
        case Parameter.Name.KIDS:
            return KidsParameter.getInstance();
        case Parameter.Name.LIVING:
            return LivingParameter.getInstance();
        case Parameter.Name.PURPOSE:
            return PurposeParameter.getInstance();
        case Parameter.Name.RELATIONSHIP:
            return RelationshipParameter.getInstance();
        case Parameter.Name.SEXUALITY:
            return SexualityParameter.getInstance();
        case Parameter.Name.SMOKING:
            return SmokingParameter.getInstance();
        default:
            return new Parameter() {
                @NonNull
                @Override
                public String getName() {
                    return NONE;
                }

                @NonNull
                @Override
                protected List<String> addValues() {
                    return Collections.emptyList();
                }

                @NonNull
                @Override
                protected List<Integer> addStringResIds() {
                    return Collections.emptyList();
                }
            };
        }
    }

    public final int getCount() {
        return mValues.size();
    }

    @NonNull
    public final List<String> getValues() {
        return Collections.unmodifiableList(mValues);
    }

    /**
     * An unknown value gives index -1 and returns 0, the same result as a value that has no text,
     * such as NONE.
     */
    public final int getStringResId(String value) {
        int index = getIndex(value);
        return (index != -1) ? mStringResIds.get(index) : 0;
    }

    /**
     * Returns null when no resource applies, which is the case for both unknown values and NONE.
     */
    public final String getItem(@NonNull Context context, String value) {
        int stringResId = getStringResId(value);
        return (stringResId != 0) ? context.getString(stringResId) : null;
    }

    @NonNull
    public ArrayList<String> getItems(@NonNull Context context) {
        ArrayList<String> result = new ArrayList<>();
        for (int stringResId : mStringResIds) {
            if (stringResId != 0) {
                result.add(context.getString(stringResId));
            } else {
                result.add(context.getString(R.string.profile_property_empty));
            }
        }
        return result;
    }

    private int getIndex(String value) {
        return mValues.indexOf(value);
    }

    public interface Name {
        String GENDER = "gender";
        String DRINKING = "drinking";
        String EDUCATION = "education";
        String KIDS = "kids";
        String LIVING = "living";
        String PURPOSE = "purpose";
        String RELATIONSHIP = "relationship";
        String SEXUALITY = "sexuality";
        String SMOKING = "smoking";
    }
}
