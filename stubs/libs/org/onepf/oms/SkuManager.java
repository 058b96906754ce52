// Stand-in for OpenIAB's SkuManager (not served by any registry): the shared SKU map, of which the app only fetches the instance.
package org.onepf.oms;

public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();

    private SkuManager() {
    }

    public static SkuManager getInstance() {
        return INSTANCE;
    }
}
