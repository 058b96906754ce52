/*
 * Defines a contract for objects that turn themselves into a JSON object string, and a per-type
 * helper that does the reverse. The helper also converts whole collections to and from a JSON
 * array. To do this, it calls each item's toJson and its own single-item fromJson for each array
 * element. Items that cannot be converted are skipped, so the rest of the collection still goes
 * through.
 */
package com.calmedor.android.app.model;

import android.text.TextUtils;

import com.calmedor.android.app.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {

    String toJson();

    abstract class Jsonner<T extends Jsonable> {

        /**
         * Package-private, so only subclasses in this package can supply it. Implementations
         * return null for input they cannot read, and the collection version relies on that to
         * skip such items.
         */
        abstract T fromJson(String json);

        /**
         * A null or empty collection gives null rather than an empty array. Items whose JSON fails
         * to parse are left out, and the remaining items keep their order.
         */
        public String toJson(Collection<T> items) {
            String result = null;
            if (items != null && items.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (T item : items) {
                    try {
                        JSONObject jsonObject = new JSONObject(item.toJson());
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        // Ignore. Don't put.
                    }
                }
                result = jsonArray.toString();
            }
            return result;
        }

        /**
         * Appends to the given collection and returns it, or returns a new ArrayList when the
         * collection is null. An empty or null string leaves the collection unchanged. Array
         * elements that are not objects are logged and skipped, and elements that fromJson rejects
         * are dropped silently.
         */
        public Collection<T> fromJson(Collection<T> result, String jsonString) {
            if (result == null) {
                result = new ArrayList<>();
            }
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            T item = fromJson(jsonObject.toString());
                            if (item != null) {
                                result.add(item);
                            }
                        } else {
                            LogUtils.et(Jsonable.class.getName(), "Can't get json object with index " + i
                                    + " from string: " + jsonArray);
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.et(Jsonable.class.getName(), "Can't parse jsonable from json: " + jsonString);
                }
            }
            return result;
        }
    }
}
