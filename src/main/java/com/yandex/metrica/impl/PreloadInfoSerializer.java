/*
 * Turns a PreloadInfo into JSON: toJson builds an object with trackingId and, when non-empty,
 * additionalParams, and toJsonString wraps that object under the key preloadInfo.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.PreloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadInfoSerializer {
    private PreloadInfo preloadInfo;

    public PreloadInfoSerializer(PreloadInfo preloadInfo) {
        this.preloadInfo = preloadInfo;
    }

    String toJsonString() {
        JSONObject result = new JSONObject();
        try {
            result.put("preloadInfo", toJson());
        } catch (JSONException e) {
        }
        return result.toString();
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        // With no PreloadInfo the result is an empty object, so toJsonString yields
        // {"preloadInfo":{}}; a JSONException stops filling and returns whatever was added so far.
        if (this.preloadInfo != null) {
            try {
                result.put("trackingId", this.preloadInfo.getTrackingId());
                if (!this.preloadInfo.getAdditionalParams().isEmpty()) {
                    result.put("additionalParams", new JSONObject(this.preloadInfo.getAdditionalParams()));
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }
}
