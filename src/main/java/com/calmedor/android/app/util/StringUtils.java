/*
 * unescapeJava reads the string once from left to right, copying plain characters and turning each
 * backslash escape into one character. Unicode and octal escapes can use several characters, so
 * their branches move the index forward by hand.
 */
package com.calmedor.android.app.util;

/**
 * String helpers for text that arrives escaped.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Turns Java escapes into the characters they stand for: \n, \t, \r, \b, \f, \', \", \\,
     * octal \0-\377 and unicode backslash-u sequences. Unknown escapes keep the escaped character;
     * null gives null.
     */
    public static String unescapeJava(String str) {
        // Without a backslash the same instance is returned and nothing is copied.
        if (str == null || str.indexOf('\\') < 0) {
            return str;
        }
        final int length = str.length();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // A backslash that is the last character is copied unchanged.
            if (c != '\\' || i + 1 >= length) {
                out.append(c);
                continue;
            }
            // Moves i onto the character after the backslash.
            char next = str.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': {
                    int end = i + 1;
                    while (end < length && str.charAt(end) == 'u') {
                        end++;
                    }
                    if (end + 4 <= length) {
                        try {
                            out.append((char) Integer.parseInt(str.substring(end, end + 4), 16));
                            i = end + 3;
                            break;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    // A short or non-hex sequence keeps its backslash, unlike the default branch.
                    out.append('\\').append(next);
                    break;
                }
                default:
                    if (next >= '0' && next <= '7') {
                        int end = i + 1;
                        // A first digit of 0 to 3 allows three digits, up to \377 (255); a higher
                        // one allows two, up to \77. For "\101", digits "101" give 65 ('A').
                        int max = next <= '3' ? i + 3 : i + 2;
                        while (end < length && end < max && str.charAt(end) >= '0' && str.charAt(end) <= '7') {
                            end++;
                        }
                        out.append((char) Integer.parseInt(str.substring(i, end), 8));
                        i = end - 1;
                    } else {
                        // \', \", \\ and unknown escapes all land here, so the backslash is
                        // dropped.
                        out.append(next);
                    }
            }
        }
        return out.toString();
    }
}
