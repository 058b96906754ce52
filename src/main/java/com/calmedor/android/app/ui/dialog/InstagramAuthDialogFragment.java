/*
 * Loads the Instagram authorize page in a WebView built in onCreateView and watches each
 * navigation for the redirect URI from resources. A matching URL is intercepted, the access token
 * is read from its fragment, and OperationIntentService is started with a USER_UPDATE that carries
 * the token as profile data. The dialog closes after the redirect whether or not a token was
 * found. showDialog keeps at most one instance under its tag.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmedor.android.app.R;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.util.LogUtils;

/**
 * Instagram sign-in in a web view (OAuth implicit flow). The token from the redirect is sent to
 * the server as the user's instagram_token.
 */
public class InstagramAuthDialogFragment extends DialogFragment {

    private static final String TAG = "InstagramAuthDialog";

    public static void showDialog(FragmentManager fm) {
        // Nothing is shown when a dialog with this tag already exists; an IllegalStateException
        // from show is only logged.
        if (fm != null && fm.findFragmentByTag("instagram_auth_dialog") == null) {
            try {
                new InstagramAuthDialogFragment().show(fm, "instagram_auth_dialog");
            } catch (IllegalStateException e) {
                LogUtils.et(TAG, "Can't show instagram authentication dialog", e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String redirectUri = getString(R.string.instagram_redirect_uri);
        WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match on the redirect URI; returning true keeps the WebView from
                // loading it.
                if (url != null && url.startsWith(redirectUri)) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        // response_type "token" asks for the token in the redirect's URI fragment, which
        // onRedirect reads.
        webView.loadUrl(Uri.parse("https://api.instagram.com/oauth/authorize/").buildUpon()
                .appendQueryParameter("client_id", getString(R.string.instagram_client_id))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "token")
                .build().toString());
        return webView;
    }

    private void onRedirect(Uri uri) {
        String token = null;
        String fragment = uri.getFragment();
        // Example: a fragment of "access_token=abc" gives the token "abc"; any other fragment
        // leaves the token null.
        if (fragment != null && fragment.startsWith("access_token=")) {
            token = fragment.substring("access_token=".length());
        }
        Context context = getContext();
        // With no token, or no context once detached, no update is started, but the dialog still
        // closes.
        if (!TextUtils.isEmpty(token) && context != null) {
            ContentValues values = new ContentValues();
            values.put("instagram_token", token);
            Intent intent = new Intent(context, OperationIntentService.class);
            intent.putExtra(OperationIntentService.EXTRA_OPERATION, OperationIntentService.Operation.USER_UPDATE);
            intent.putExtra(OperationIntentService.EXTRA_VALUES, values);
            intent.putExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, true);
            context.startService(intent);
        }
        try {
            // dismiss throws once state is saved, so the fallback closes the dialog allowing state
            // loss.
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
