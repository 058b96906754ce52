// Stand-in for OpenIAB's Inventory (not served by any registry): the products and purchases a store query found, by SKU.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Map<String, SkuDetails> getSkuMap() {
        return mSkuMap;
    }

    public Map<String, Purchase> getPurchaseMap() {
        return mPurchaseMap;
    }
}
