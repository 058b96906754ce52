/*
 * Converts between JSON and Boolean for Gson, reading either a JSON boolean or a number and
 * writing a plain JSON boolean. Input it cannot read as either gives null instead of an exception.
 */
package com.calmedor.android.app.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SimpleGsonRequest$BooleanAdapter implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Boolean flag;
        try {
            flag = null;

            if(json != null) {
                flag = null;

                // Accepts both JSON booleans and numbers (non-zero means true)
                JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                if(jsonPrimitive.isBoolean()) {
                    flag = Boolean.valueOf(jsonPrimitive.getAsBoolean());
                } else {
                    // For example 2 or -1 give true, and 0.5 truncates to 0 and gives false; text
                    // such as "abc" or even "true" makes getAsInt throw NumberFormatException,
                    // caught below.
                    flag = Boolean.valueOf(jsonPrimitive.getAsInt() != 0);
                }
            }
        } catch (IllegalStateException ignored) {
            // getAsJsonPrimitive throws this for JSON objects, arrays and JSON null, so those map
            // to null as well.
            flag = null;
        } catch (NumberFormatException ignored) {
            flag = null;
        }

        return flag;
    }

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return src == null ? null : new JsonPrimitive(src);
    }
}
