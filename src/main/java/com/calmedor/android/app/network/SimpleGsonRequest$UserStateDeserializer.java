/*
 * Builds a UserState by hand from a JSON object, reading nine integer counters and the is_novice
 * flag. Each counter missing from the object becomes 0, and input that is not a JSON object gives
 * null rather than an exception. The is_novice value alone is decoded through the Gson context, so
 * its handling depends on that Gson instance's setup.
 */
package com.calmedor.android.app.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calmedor.android.app.model.UserState;

import java.lang.reflect.Type;

public class SimpleGsonRequest$UserStateDeserializer implements JsonDeserializer<UserState> {

    @Override
    public UserState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        UserState state;
        // A JsonNull, array or primitive gives null here, but the argument is dereferenced
        // directly, so it must itself be non-null.
        if(!json.isJsonObject()) {
            state = null;
        } else {
            state = new UserState();
            JsonObject object = json.getAsJsonObject();
            JsonElement balanceObj = object.get("balance");
            // This one local holds each counter in turn before it is copied into state.
            int isInTop;
            if(balanceObj != null) {
                // getAsInt truncates a number such as 3.9 to 3 and throws on non-numeric text; an
                // explicit JSON null also throws, since get returns JsonNull rather than null.
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.balance = isInTop;
            balanceObj = object.get("is_in_top");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.isInTop = isInTop;
            balanceObj = object.get("top_views");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.topViews = isInTop;
            balanceObj = object.get("message");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.message = isInTop;
            balanceObj = object.get("request");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.request = isInTop;
            balanceObj = object.get("rating");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.rating = isInTop;
            balanceObj = object.get("visitor");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.visitor = isInTop;
            balanceObj = object.get("calmedor");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.calmedor = isInTop;
            balanceObj = object.get("notification");
            if(balanceObj != null) {
                isInTop = balanceObj.getAsInt();
            } else {
                isInTop = 0;
            }

            state.notification = isInTop;
            JsonElement isNovice = object.get("is_novice");
            // Unlike the counters, a missing is_novice gets no default of its own here; the result
            // is whatever the context returns for that element.
            state.isNovice = (Boolean)context.deserialize(isNovice, boolean.class);
        }

        return state;
    }
}
