/*
 * Defines the relationship choices as an index-aligned pair of lists, values from addValues and
 * string resource ids from addStringResIds; both lists must keep the same length and order.
 */
package com.calmedor.android.app.model;

import android.support.annotation.NonNull;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

class RelationshipParameter extends Parameter {
    public static RelationshipParameter getInstance() {
        return new RelationshipParameter();
    }

    @NonNull
    @Override
    public String getName() {
    	return "relationship";
    }

    @NonNull
    @Override
    protected List<String> addValues() {
        // Builds a fresh list on each call; position 0 is none, then single, taken and open,
        // matching positions 1 to 3 of addStringResIds.
        List<String> values = new ArrayList<>();
        values.add("none");
        values.add(SINGLE);
        values.add(TAKEN);
        values.add(OPEN);
        return values;
    }

    @NonNull
    @Override
    protected List<Integer> addStringResIds() {
        List<Integer> resIds = new ArrayList<>();
        resIds.add(0);
        resIds.add(R.string.profile_relationship_single);
        resIds.add(R.string.profile_relationship_taken);
        resIds.add(R.string.profile_relationship_open);
        return resIds;
    }

    private static final String SINGLE = "single";
    private static final String TAKEN = "taken";
    private static final String OPEN = "open";

    private RelationshipParameter() {
        super();
    }
}
