/*
 * Supplies the purpose choices as two parallel lists: string values from addValues and display
 * string resource ids from addStringResIds, matched by index, so index 2 pairs chat with
 * profile_purpose_chat.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class PurposeParameter extends Parameter {
    /**
     * Returns a new instance on every call; the private constructor leaves this as the only way to
     * make one.
     */
    public static PurposeParameter getInstance() {
        return new PurposeParameter();
    }

    @NonNull
    @Override
    public String getName() {
    	return "purpose";
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(FRIENDS);
        values.add(CHAT);
        values.add(DATE);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        // A 0 here keeps the lists aligned with none, which has no string resource.
        resIds.add(0);
        resIds.add(R.string.profile_purpose_friends);
        resIds.add(R.string.profile_purpose_chat);
        resIds.add(R.string.profile_purpose_date);
        return resIds;
    }

    private static final String FRIENDS = "friends";
    private static final String CHAT = "chat";
    private static final String DATE = "date";

    private PurposeParameter() {
        super();
    }
}
