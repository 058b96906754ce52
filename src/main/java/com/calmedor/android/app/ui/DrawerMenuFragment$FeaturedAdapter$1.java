/*
 * Gson TypeToken subclass for SurfResponse; loadNext calls getType on it so the request knows
 * which type to parse into.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SurfResponse;

class DrawerMenuFragment$FeaturedAdapter$1 extends TypeToken<SurfResponse> {
    final DrawerMenuFragment$FeaturedAdapter adapter;

    DrawerMenuFragment$FeaturedAdapter$1(DrawerMenuFragment$FeaturedAdapter featuredadapter) {
        super();
        adapter = featuredadapter;
    }
}
