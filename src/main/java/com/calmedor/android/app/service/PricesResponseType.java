/*
 * Captures the generic type BaseResponse<Prices> for Gson, which erasure would otherwise lose.
 */
package com.calmedor.android.app.service;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class PricesResponseType extends TypeToken<BaseResponse<Prices>> {
}
