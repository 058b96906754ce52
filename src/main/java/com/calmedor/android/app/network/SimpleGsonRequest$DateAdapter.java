/*
 * Converts between JSON and Date for Gson, trying three readings in turn: a UTC date-time string,
 * a UTC date-only string, and finally a number of milliseconds since the epoch. Dates are always
 * written as milliseconds, so a value read from text is written back as a number.
 */
package com.calmedor.android.app.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleGsonRequest$DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        SimpleDateFormat format;
        Date date;
        if(json == null) {
            date = null;
        } else {
            // A new formatter is built on each call because SimpleDateFormat holds parse state and
            // is not thread-safe.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                date = format.parse(json.getAsString());
            } catch (Exception ignored) {
                // Falls back to a date-only value, then to a timestamp in milliseconds
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    // A value with no time part is read as midnight UTC of that day.
                    date = format.parse(json.getAsString());
                } catch (Exception ignoredAgain) {
                    // If the value is neither date text nor a number, getAsLong throws and the
                    // exception leaves this method.
                    date = new Date(json.getAsLong());
                }
            }
        }

        return date;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return src == null ? null : new JsonPrimitive(Long.valueOf(src.getTime()));
    }
}
