/*
 * Shows a promo dialog built from a title, an action label and an image resource passed as
 * arguments. The image is loaded through Picasso, resized and centre-cropped, and the action
 * button closes the dialog and then calls onPromoClick on the host activity, which must implement
 * Callbacks. The window is untitled and transparent with a 0.7 dim where supported.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;

public class PromoDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag("PromoDialogFragment");

    /**
     * The ARG_DESC key holds the text placed on the action button, not a description shown
     * elsewhere.
     */
    private static final String
        ARG_TITLE = "title",
        ARG_DESC = "action",
        ARG_IMAGE = "imageResId";

    public static PromoDialogFragment getInstance(String title, String desc, int imageResId) {
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, desc);
        args.putInt(ARG_IMAGE, imageResId);
        PromoDialogFragment f = new PromoDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Host listener, non-null only between onAttach and onDetach.
     */
    Callbacks mCallbacks;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity without Callbacks fails fast with a message naming it.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement fragment Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_promo, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(getTitle());

        final ImageView actionView = (ImageView) view.findViewById(R.id.iv_action);
        // Loads the resource at the fixed promo dimensions, cropping from the centre, in full
        // ARGB_8888 quality.
        Picasso.with(getContext())
            .load(getImageResId())
            .resizeDimen(R.dimen.promo_image_width, R.dimen.promo_image_height)
            .centerCrop()
            .config(Bitmap.Config.ARGB_8888)
            .into(actionView);

        // setup action button
        final Button actionButton = ((Button) view.findViewById(R.id.btn_action));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionButton.setTransformationMethod(null);
        }
        // The button label comes from the ARG_DESC argument and is null when there are no
        // arguments.
        actionButton.setText(getAction());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying the host, and the null check skips the callback if
                // the fragment has already detached.
                safeDismiss();
                if (mCallbacks != null) {
                    mCallbacks.onPromoClick();
                }
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private String getTitle() {
        // Each argument getter returns null, or 0 for the image, when no arguments were set.
        return getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
    }

    private String getAction() {
        return getArguments() != null ? getArguments().getString(ARG_DESC) : null;
    }

    private int getImageResId() {
        return getArguments() != null ? getArguments().getInt(ARG_IMAGE) : 0;
    }

    /**
     * Falls back to a state-loss dismiss when dismiss throws after the state was saved, so a tap
     * always closes the dialog.
     */
    void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Implemented by the host activity to react to the promo action.
     */
    public interface Callbacks {
        void onPromoClick();
    }
}
