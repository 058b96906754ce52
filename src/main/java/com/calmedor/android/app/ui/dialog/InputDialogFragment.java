/*
 * A text-entry dialog for a single profile field, identified by a type code. It is built from
 * arguments through getters that tolerate missing arguments; a missing type reads as -1, the same
 * value as INPUT_UNKNOWN. OK passes the type and the trimmed text to the host's InputListener,
 * which onAttach requires. Cancel only hides the keyboard and closes the dialog.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calmedor.android.app.R;

public class InputDialogFragment extends DialogFragment {
    
    /**
     * The type code goes into the arguments unchanged and comes back as the first argument of
     * onInput.
     */
    public static final int INPUT_UNKNOWN = -1;
    public static final int INPUT_ABOUT = 0;
    public static final int INPUT_JOB = 1;
    public static final int INPUT_COMPANY = 2;
    public static final int INPUT_INTERESTS = 3;
    public static final int INPUT_CITY = 4;
    
    private InputListener mListener;
    private EditText mEditText;
    
    public interface InputListener {
        void onInput(int type, String text);
    }
    
    public static InputDialogFragment getInstance(int type, String text, String title) {
        InputDialogFragment res = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("text", text);
        res.setArguments(args);
        return res;
    }
    
    private String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }
    
    private String getText() {
        return getArguments() != null ? getArguments().getString("text") : null;
    }
    
    private int getType() {
        return getArguments() != null ? getArguments().getInt("type", -1) : -1;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        try {
            mListener = (InputListener) context;
            
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement InputListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        
        // Inflated with no parent because the AlertDialog takes ownership of the view through
        // setView.
        View contentLayout = LayoutInflater.from(context).inflate(R.layout.input_text, null);
        mEditText = (EditText) contentLayout.findViewById(R.id.input_edit_text);
        mEditText.setText(getText());
        
        // Only the about field gets a hint; other types show the starting text with no hint.
        if (getType() == INPUT_ABOUT) { // about me
            mEditText.setHint(R.string.profile_about);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle())
                .setView(contentLayout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keyboard hiding needs the edit text's window token, so it runs before
                        // the dialog closes.
                        hideKeyboard();

                        if (mListener != null) {
                            // The text is trimmed before delivery; for example, "  Cook " arrives
                            // as "Cook", and input of only spaces arrives as an empty string.
                            mListener.onInput(getType(), mEditText.getText().toString().trim());
                        }

                        safeDismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                        safeDismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        return dialog;
    }
    
    /**
     * Any exception is swallowed, for example when getActivity returns null after detach, so the
     * buttons still deliver input and dismiss.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * dismiss throws IllegalStateException once the host has saved its state; the fallback closes
     * the dialog without recording the transaction in that state.
     */
    private void safeDismiss() {
        try {
            dismiss();
            
        } catch (IllegalStateException ex) {
            dismissAllowingStateLoss();
        }
    }
}
