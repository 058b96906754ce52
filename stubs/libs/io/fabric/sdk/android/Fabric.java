// Stand-in for Fabric (not served by any registry): keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static volatile Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(Arrays.asList(kits.clone()));
        }
        return sInstance;
    }

    /**
     * Gives null when with() has not run, where Fabric throws IllegalStateException.
     */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = sInstance;
        if (fabric != null) {
            for (Kit kit : fabric.mKits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }
}
