/*
 * Builds a list dialog offering gallery, camera when the device reports one, and, when enabled,
 * set-as-avatar and delete for a given photo, then forwards the picked entry to the host's
 * SelectImageDialogListener. getInstance stores the photo and flag in the arguments and onCreate
 * reads them back. onCreateDialog adds the items in a fixed order, so the position of each action
 * depends on which optional entries were added. One of two click handlers is chosen depending on
 * the camera entry; each dismisses first, then calls the listener if it is still attached.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying a modal "Select Image" dialog, with the options to choose a photo,
 * take a photo and, when enabled, set the photo as avatar or delete it.
 */
public class SelectImageDialogFragment extends DialogFragment {

    private SelectImageDialogListener mListener;
    private Photo mPhoto;
    private boolean mWithDelete;  // whether the set as avatar and delete options are shown

    /**
     * The photo may be null; withDelete decides whether the delete entries appear.
     */
    public static SelectImageDialogFragment getInstance(@Nullable Photo photo, boolean withDelete) {
        SelectImageDialogFragment fragment = new SelectImageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("photo", photo);
        args.putBoolean("with_delete", withDelete);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The values are read from the arguments, which are kept when the fragment is recreated.
        if (args != null) {
            mPhoto = args.getParcelable("photo");
            mWithDelete = args.getBoolean("with_delete");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the listener; the cast fails at attach time with a
            // message naming the host.
            mListener = (SelectImageDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SelectImageDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a pick after detach does not reach the old host; every case checks for null.
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The order of additions below fixes the positions that the click handlers map to actions.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.profile_choose_photo));

        boolean hasCamera = false;
        try {
            // Each API level uses a different check: 17 and up asks for any camera, 9 to 16
            // accepts a front or rear camera, and older levels only check FEATURE_CAMERA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (PackageUtils.hasSystemFeature(getActivity(), PackageManager.FEATURE_CAMERA_ANY)) {
                    list.add(getString(R.string.profile_take_photo));
                    hasCamera = true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (PackageUtils.hasSystemFeature(getActivity(), PackageManager.FEATURE_CAMERA_FRONT)
                        || PackageUtils.hasSystemFeature(getActivity(), PackageManager.FEATURE_CAMERA)) {
                    list.add(getString(R.string.profile_take_photo));
                    hasCamera = true;
                }
            } else if (PackageUtils.hasSystemFeature(getActivity(), PackageManager.FEATURE_CAMERA)) {
                list.add(getString(R.string.profile_take_photo));
                hasCamera = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (mWithDelete) {
            // So the list becomes, e.g. with a camera and a photo whose isAvatar is above zero:
            // choose, take, delete, with delete at position 2.
            if (mPhoto != null && mPhoto.isAvatar <= 0) { // for main photo we are only allowed to delete it
                list.add(getString(R.string.profile_set_as_avatar));

            }
            list.add(getString(R.string.chat_delete_context_action));
        }
        String[] menuItems = list.toArray(new String[list.size()]);

        // The camera entry shifts every later position by one, so each case needs its own mapping.
        if (hasCamera) {
            builder.setTitle(R.string.profile_select_profile_photo)
                    .setItems(menuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed before the callback runs, so the host can open
                            // other screens.
                            safeDismiss();

                            switch (which) {
                                // choose photo from gallery
                                case 0:
                                    if (mListener != null) {
                                        mListener.onGallery(mPhoto);
                                    }
                                    break;
                                // take photo with camera
                                case 1:
                                    if (mListener != null) {
                                        mListener.onCamera(mPhoto);
                                    }
                                    break;
                                // set as avatar
                                case 2:
                                    if (mListener != null) {
                                        // Position 2 is delete when set-as-avatar was left out,
                                        // i.e. the photo is null or isAvatar is above zero, which
                                        // matches how the list was built.
                                        if (mPhoto == null || mPhoto.isAvatar > 0) {
                                            mListener.onDelete(mPhoto);
                                        } else {
                                            mListener.onSetAvatar(mPhoto);
                                        }
                                    }
                                    break;
                                // delete
                                case 3:
                                    if (mListener != null) {
                                        mListener.onDelete(mPhoto);
                                    }
                                    break;
                            }
                        }
                    });
        } else {
            builder.setTitle(R.string.profile_select_profile_photo)
                    .setItems(menuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            safeDismiss();

                            switch (which) {
                                // choose photo from gallery
                                case 0:
                                    if (mListener != null) {
                                        mListener.onGallery(mPhoto);
                                    }
                                    break;
                                // set as avatar
                                case 1:
                                    if (mListener != null) {
                                        // Same choice as in the camera branch, one position lower
                                        // because there is no camera entry.
                                        if (mPhoto == null || mPhoto.isAvatar > 0) {
                                            mListener.onDelete(mPhoto);
                                        } else {
                                            mListener.onSetAvatar(mPhoto);
                                        }
                                    }
                                    break;
                                // delete
                                case 2:
                                    if (mListener != null) {
                                        mListener.onDelete(mPhoto);
                                    }
                                    break;
                            }
                        }
                    });
        }

        return builder.create();
    }

    /**
     * dismiss throws IllegalStateException once the host state has been saved; the state-loss
     * variant still closes the dialog then.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    public interface SelectImageDialogListener {
        void onGallery(Photo photo);

        void onCamera(Photo photo);

        void onSetAvatar(Photo photo);

        void onDelete(Photo photo);
    }

}
