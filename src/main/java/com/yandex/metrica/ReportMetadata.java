/*
 * Mutable holder for a package name, a version and a string map of extras, set and read through
 * plain accessors with no copying or checks. Equality and hashing are defined over these values,
 * so equal instances yield equal hashes.
 */
package com.yandex.metrica;

import android.text.TextUtils;

import java.util.Map;

public class ReportMetadata {
    private String packageName;
    private String version;
    private Map<String, String> extras;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * Strings compare null-safely via TextUtils.equals. A null extras on either object matches any
     * extras on the other object.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument, or one that is not a ReportMetadata, fails the instanceof test and
        // returns false.
        if (obj instanceof ReportMetadata) {
            ReportMetadata other = (ReportMetadata) obj;
            // Suppose both objects have package a and version 1. Then extras {k=x} against {k=y}
            // are unequal, but {k=x} against null are equal.
            if (TextUtils.equals(packageName, other.packageName) &&
                    TextUtils.equals(version, other.version) &&
                    (extras == other.extras ||
                            extras == null ||
                            other.extras == null ||
                            extras.equals(other.extras))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extras are left out because a null extras matches any extras in equals.
     */
    @Override
    public int hashCode() {
        // Null strings hash as 0, in line with TextUtils.equals treating two nulls as equal. With
        // a null package and a null version, the result is 0.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
}
