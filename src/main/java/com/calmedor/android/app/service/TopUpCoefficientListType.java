/*
 * Captures the generic type List<TopUpCoefficient> for Gson, which erasure would otherwise lose.
 */
package com.calmedor.android.app.service;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.TopUpCoefficient;

import java.util.List;

class TopUpCoefficientListType extends TypeToken<List<TopUpCoefficient>> {
}
