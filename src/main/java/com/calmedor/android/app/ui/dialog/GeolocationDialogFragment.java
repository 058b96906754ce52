/*
 * Explains why location is needed and offers two choices to the host's ExplainLocationCallback.
 * getInstance stores a "settings" flag in the arguments. When the flag is set, the ok button is
 * labelled as settings and calls onAppDetailsSettings; otherwise it calls onAllowGeolocation. The
 * later button and a cancel both call onDisableGeolocation. The title and message are formatted
 * with the app name, and the listener lives only between onAttach and onDetach.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.ExplainLocationCallback;

public class GeolocationDialogFragment extends NoTitleDialogFragment {

    private ExplainLocationCallback mListener;

    /**
     * Passes the flag through arguments rather than a field, because the framework recreates
     * fragments with the no-argument constructor and keeps only their arguments.
     */
    public static GeolocationDialogFragment getInstance(boolean needSettingsButton) {

        GeolocationDialogFragment fragment = new GeolocationDialogFragment();
        Bundle argument = new Bundle();
        argument.putBoolean("settings", needSettingsButton);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ExplainLocationCallback; otherwise attaching throws with a
            // message naming the host.
            mListener = (ExplainLocationCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ExplainLocationCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detach reach no callback.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_geolocation, container, false);

        // Without arguments, for example when built with the plain constructor, the flag is false
        // and the dialog shows a plain ok button.
        final boolean isSettings = getArguments() != null && getArguments().getBoolean("settings");
        Button btn = (Button) view.findViewById(R.id.button_later);
        if (btn != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btn.setTransformationMethod(null);
            }
            // Made visible explicitly, whatever visibility the layout gives this button.
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the host is told, so the host acts with the
                    // dialog already closing.
                    safeDismiss();

                    if (mListener != null) {
                        mListener.onDisableGeolocation();
                    }
                }
            });
        }

        btn = (Button) view.findViewById(R.id.button_ok);
        // The label follows the same flag that picks the callback below, so the text and the
        // action always agree.
        btn.setText(isSettings ? R.string.main_menu_settings : R.string.button_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                safeDismiss();
                if (mListener != null) {
                    // isSettings was captured once, when the view was created.
                    if (isSettings) {
                        mListener.onAppDetailsSettings();
                    } else {
                        mListener.onAllowGeolocation();
                    }
                }
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.allow_location_title, getString(R.string.app_name)));
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.allow_location_messsage, getString(R.string.app_name)));

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel counts as declining location, the same as the later button.
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onDisableGeolocation();
        }
    }
}
