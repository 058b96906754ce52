/*
 * Shows a dialog that has no title bar and a see-through background, holding the user's avatar and
 * a button, and closes when either the button or the content is tapped. While the fragment is
 * resumed, it listens to the default shared preferences and reloads the avatar when the medium
 * local avatar key changes. If the change arrives on another thread, it is first moved to the main
 * thread. Closing falls back to a state-loss dismiss when a normal dismiss is refused.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.UIUtils;

public class BlockedProfileDialogFragment extends DialogFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ImageView mAvatarView;

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        // Removing the title and clearing the window background leaves only the inflated layout
        // visible, over a 0.7 dim of the screen behind.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable
            ViewGroup container,
            @Nullable
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_blocked, container, false);
        // The first load uses the profile_icon_width size, but later preference updates reload at
        // avatar_size_large_details, so the picture can change size after an update.
        int pixel = getResources().getDimensionPixelSize(R.dimen.profile_icon_width);
        mAvatarView = (ImageView) root.findViewById(R.id.picture);
        UIUtils.setMyProfileAvatar(mAvatarView, pixel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeDismiss();
            }
        };
        ((Button)root.findViewById(R.id.button)).setOnClickListener(listener);
        // The button and the root share one listener, so a tap anywhere on the content closes the
        // dialog.
        root.setOnClickListener(listener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so avatar updates are only handled while the
        // fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(BlockedProfileDialogFragment.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(BlockedProfileDialogFragment.this);

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // re-dispatch to the UI thread when called from another thread
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // The posted runnable calls this method again on the main thread, where the key check
            // runs and views can be touched safely.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
        } else if (key.equals(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
            // Failures are ignored, for example a posted update that runs after the fragment has
            // lost its context.
            try {
                UIUtils.setMyProfileAvatar(mAvatarView, getResources().getDimensionPixelSize(R
                        .dimen.avatar_size_large_details));
            } catch (Exception e) {
                //ignore
            }
        }
    }

    final void safeDismiss(){
        try {
            // dismiss() throws IllegalStateException once the host's state is saved;
            // dismissAllowingStateLoss then closes the dialog without that check.
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
