// Stand-in for OpenIAB's SkuDetails (not served by any registry): a store product with its title and price.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;
    private final String mJson;

    /**
     * Builds its JSON from the given fields, while OpenIAB's SkuDetails parses the store's JSON;
     * the micro price and currency stay only in that JSON.
     */
    public SkuDetails(String itemType, String sku, String title, String description,
                      long priceMicros, String currencyCode, String price) {
        mItemType = itemType;
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku).put("type", itemType).put("title", title)
                    .put("description", description).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mJson = json.toString();
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
