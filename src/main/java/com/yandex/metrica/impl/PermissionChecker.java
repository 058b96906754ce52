/*
 * Reports a permission as held when it is null or PackageManager returns 0 (PERMISSION_GRANTED)
 * for the package.
 */
package com.yandex.metrica.impl;

import android.content.pm.PackageManager;

final class PermissionChecker {
    public static boolean hasPermission(PackageManager packageManager, String packageName, String permission) {
        return permission == null || packageManager.checkPermission(permission, packageName) == 0;
    }
}
