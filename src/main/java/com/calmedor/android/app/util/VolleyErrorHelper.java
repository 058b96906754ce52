package com.calmedor.android.app.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.calmedor.android.app.R;

import org.apache.http.HttpStatus;

/**
 * Helper class that maps request errors to user-facing messages and analytics events.
 */
public class VolleyErrorHelper {

    /**
     * Determines the type of error and returns the message accordingly
     *
     * @return appropriate error message based on error type
     */
    public static String getMessage(Object error, Context context) {
        // Order matters. Type ab is checked first, then the server types, then l. Any other
        // object, including null, gets the generic internal message.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.error_timeout);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.error_no_internet);
        }
        return context.getResources().getString(R.string.error_internal);
    }

    /**
     * 403 sends no event, and 401 is reported as an auth error. Every other code, including -1
     * when no status is available, is reported as a data error.
     */
    public static void processAnalytics(VolleyError error) {
        final int code = getStatusCode(error);
        switch (code) {
            case HttpStatus.SC_FORBIDDEN:
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                AnalyticsManager.sendEvent("Event::Error::Auth");
                break;
            default:
                AnalyticsManager.sendEvent("Event::Error::Data");
                break;
        }
    }

    /**
     * A null error or missing status gives -1, so this returns false.
     */
    public static boolean isAuthProblem(VolleyError error) {
        return getStatusCode(error) == HttpStatus.SC_UNAUTHORIZED;
    }

    /**
     * Determines whether the error is related to network
     *
     * @return true if it is a network problem
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError);
    }

    /**
     * Determines whether the error is related to a server error
     *
     * @return true if it is a server problem
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Handles a server error that has occurred
     *
     * @return a localized friendly error message
     */
    private static String handleServerError(Object error, Context context) {
        // A status of -1 means the error carried no status code.
        final int statusCode = getStatusCode((VolleyError) error);
        switch (statusCode) {
            case -1:
                return context.getResources().getString(R.string.error_internal);
            case HttpStatus.SC_UNAUTHORIZED:
                return context.getResources().getString(R.string.error_auth);
            case HttpStatus.SC_FORBIDDEN:
                return context.getResources().getString(R.string.error_forbidden);
            // API-specific error codes
            case 604:
                return context.getResources().getString(R.string.auth_error_wrong_password);
            case 605:
                return context.getResources().getString(R.string.auth_error_user_exist);
            case 606:
                return context.getResources().getString(R.string.dialog_message_confirm_email);
            case 607:
                return context.getResources().getString(R.string.error_out_of_requests);
            case HttpStatus.SC_BAD_REQUEST:
                return context.getResources().getString(R.string.error_request);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                return context.getResources().getString(R.string.error_server);
            case 510:
                return context.getResources().getString(R.string.error_not_implemented);
            case 511:
                return context.getResources().getString(R.string.error_network_authorisation_required);
            // Any status not listed, including other 4xx and 5xx codes, falls back to the timeout
            // text.
            default:
                return context.getResources().getString(R.string.error_timeout);
        }
    }

    /**
     * Returns -1 when the error or its a field is null, so callers can switch on the result
     * without a null check.
     */
    private static int getStatusCode(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        }
        return -1;
    }
}
