package com.yandex.metrica.impl;

/**
 * Null-safe emptiness checks for the SDK's identifiers.
 */
final class StringUtils2 {

    private StringUtils2() {
    }

    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True when no values are given or any of them is null or empty.
     */
    static boolean isAnyEmpty(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
