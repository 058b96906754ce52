// Stand-in for the Odnoklassniki (OK) SDK's OkListener (the served 2.1.8 has another API): sign-in outcome callbacks.
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {
    void onSuccess(JSONObject json);

    /** A failure with its reason; listeners that take no reason get onError(). */
    default void onError(String error) {
        onError();
    }

    default void onError() {
    }

    /** The user gave up; listeners without a cancel callback get it as an error. */
    default void onCancel() {
        onError("Authorization cancelled");
    }
}
