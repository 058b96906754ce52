/*
 * Static helpers that treat a possibly null List as a set-like collection: a null list is replaced
 * by a new ArrayList, null values are skipped, and membership is decided by equals. Callers must
 * keep the returned reference, because the add-style methods may create a new list and remove may
 * return null.
 */
package com.calmedor.android.app.util;

import java.util.ArrayList;
import java.util.List;

public class ListManagerUtils {

    /**
     * Adds value only when it is non-null and no element already equals it, so the list gains no
     * duplicates.
     */
    public static <T> List<T> add(List<T> list, T value) {
        if (list == null) {
            list = new ArrayList<T>();
            if (value != null) {
                list.add(value);
            }
        } else if (value != null && !list.contains(value)) {
            list.add(value);
        }
        return list;
    }

    public static <T> List<T> addAll(List<T> list, List<T> values) {
        if (list == null) {
            list = new ArrayList<T>();
            // Recurses once on the fresh ArrayList; a null values leaves it empty.
            addAll(list, values);
        } else if (values != null) {
            for (T value : values) {
                if (value != null && !list.contains(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * An existing equal element is removed and the new value appended, so replace moves the value
     * to the end: [a, b, c] with b gives [a, c, b].
     */
    public static <T> List<T> replace(List<T> list, T value) {
        if (list == null) {
            list = new ArrayList<T>();
            if (value != null) {
                list.add(value);
            }
        } else if (value != null) {
            if (!list.contains(value)) {
                list.add(value);
            } else {
                list.remove(value);
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Unlike replace, swaps an equal element for value at the same index: [a, b, c] with b keeps
     * its order but now holds the new instance.
     */
    public static <T> List<T> replaceSavingLocation(List<T> list, T value) {
        if (list == null) {
            list = new ArrayList<T>();
            if (value != null) {
                list.add(value);
            }
        } else if (value != null) {
            int index = list.indexOf(value);
            if (index >= 0) {
                list.remove(index);
                list.add(index, value);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * A null values clears the list but keeps it. A null entry in values removes a matching null
     * element without adding it back.
     */
    public static <T> List<T> replaceAllSavingLocation(List<T> list, List<T> values) {
        if (list == null) {
            list = new ArrayList<T>();
            addAll(list, values);
        } else if (values == null) {
            list.clear();
        } else {
            for (T value : values) {
                int index = list.indexOf(value);
                if (index >= 0) {
                    list.remove(index);
                    if (value != null) {
                        list.add(index, value);
                    }
                } else {
                    if (value != null) {
                        list.add(value);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Moves each value that is already present to the end, in the order values lists them.
     */
    public static <T> List<T> replaceAll(List<T> list, List<T> values) {
        if (list == null) {
            list = new ArrayList<T>();
            addAll(list, values);
        } else if (values == null) {
            list.clear();
        } else {
            for (T value : values) {
                if (list.contains(value)) {
                    list.remove(value);
                }
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * Returns null once the last element is removed, so the caller must store the result.
     */
    public static <T> List<T> remove(List<T> list, T value) {
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                list = null;
            }
        }
        return list;
    }

    public static <T> boolean contains(List<T> list, T value) {
        return list != null && list.contains(value);
    }
}
