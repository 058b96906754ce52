package com.calmedor.android.app.model;

/**
 * A dotted version name such as "3.10.2", compared part by part as numbers: "3.10" is newer
 * than "3.9", and missing parts count as 0, so "3.1" equals "3.1.0". Non-digits in a part are
 * ignored ("2.1-beta" reads as 2.1).
 */
public class Version implements Comparable<Version> {
    private final int[] mParts;

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can't be null");
        }
        String[] parts = version.trim().split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*$", "");
            try {
                mParts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                mParts[i] = Integer.MAX_VALUE;
            }
        }
    }

    @Override
    public int compareTo(Version other) {
        final int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++) {
            int a = i < mParts.length ? mParts[i] : 0;
            int b = i < other.mParts.length ? other.mParts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
