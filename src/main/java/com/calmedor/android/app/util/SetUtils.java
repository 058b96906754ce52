/*
 * Null stands for an empty set here: adding to null creates a HashSet, and removing the last
 * element returns null, so callers must keep the returned reference.
 */
package com.calmedor.android.app.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    public static <T> Set<T> remove(Set<T> list, T value) {
        if (list != null) {
            list.remove(value);
            // Removing "a" from {"a"} returns null, not an empty set.
            if (list.isEmpty()) {
                list = null;
            }
        }
        return list;
    }

    public static <T> Set<T> add(Set<T> list, T value) {
        if (list == null) {
            list = new HashSet<>();
        }
        list.add(value);
        return list;
    }

    public static <T> Set<T> addAll(Set<T> list, Collection<T> values) {
        if (list == null) {
            list = new HashSet<>();
        }
        // A null values collection throws NullPointerException.
        list.addAll(values);
        return list;
    }

    public static <T> boolean contains(Set<T> list, T item) {
        return list != null && list.contains(item);
    }

}
