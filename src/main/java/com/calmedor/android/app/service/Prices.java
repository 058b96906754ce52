/*
 * Holder for prices: three int prices, prices keyed by string, and a list of rating top-up
 * coefficients.
 */
package com.calmedor.android.app.service;

import com.calmedor.android.app.model.TopUpCoefficient;

import java.util.List;
import java.util.Map;

class Prices {
    int visitorsPrice;
    int topPrice;
    int wannachat;
    Map<String, Integer> wannameets;
    List<TopUpCoefficient> ratingTopUpCoefficient;
}
