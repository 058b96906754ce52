/*
 * Single-choice list dialog. getInstance packs a type code, an optional title and parallel lists
 * of labels and values into the arguments, and onCreateDialog reads them back to build the list. A
 * tapped row reports its type, label and value to OnChoiceListener and then closes the dialog. The
 * listener is taken from the host context in onAttach, which throws when the host does not
 * implement it, and setListener can replace it afterwards.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calmedor.android.app.R;

import java.util.List;

public class ChoiceDFragment extends DialogFragment {
  /**
   * The type code is returned with each choice, so one listener can tell apart several dialogs;
   * TYPE_UNKNOWN is used when the arguments lack a type.
   */
  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_GENDER = 0;
  public static final int TYPE_PURPOSE = 1;
  public static final int TYPE_RELATIONSHIP = 2;
  public static final int TYPE_LIVING = 3;
  public static final int TYPE_KIDS = 4;
  public static final int TYPE_SMOKING = 5;
  public static final int TYPE_DRINKING = 6;
  public static final int TYPE_EDUCATION = 7;
  public static final int TYPE_SEXUALITY = 8;
  public static final int TYPE_COMPLAINT = 9;

  public interface OnChoiceListener {
    void onChoice(int type, String text, String value);
  }

  private String[] mItems;
  private String[] mValues;
  private int mType;

  private OnChoiceListener mListener;


  /**
   * Must be called after onAttach, since onAttach overwrites the listener; an object that does not
   * implement OnChoiceListener throws.
   */
  public void setListener(Object fragment) {
    try {
      mListener = (OnChoiceListener) fragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString() + " must implement ChoiceListener");
    }
  }

  public static ChoiceDFragment getInstance(int type, CharSequence title,
                                            @NonNull List<String> items,
                                            @NonNull List<String> values) {
    // Equal sizes keep a tapped index valid in both arrays; for example 3 labels with 2 values are
    // rejected here.
    if (items.size() != values.size()) {
      throw new IllegalArgumentException("Number of elements in the item and value list should equal.");
    }

    ChoiceDFragment f = new ChoiceDFragment();
    Bundle args = new Bundle();
    args.putInt("type", type);
    args.putCharSequence("title", title);
    args.putStringArray("items", items.toArray(new String[items.size()]));
    args.putStringArray("values", values.toArray(new String[values.size()]));
    f.setArguments(args);
    return f;
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mListener = (OnChoiceListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnChoiceListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so taps after detach report nothing.
    mListener = null;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    // Assumes the arguments set by getInstance; a fragment created any other way has none.
    Bundle args = getArguments();
    CharSequence title = args.getCharSequence("title");
    mItems = args.getStringArray("items");
    mValues = args.getStringArray("values");
    mType = args.getInt("type", TYPE_UNKNOWN);

    // A null or empty title leaves the dialog without a title.
    if (!TextUtils.isEmpty(title)) {
      builder.setTitle(title);
    }
    builder.setItems(mItems, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // With no listener, a row tap neither reports nor closes the dialog; only Cancel closes
        // it.
        if (mListener != null) {
          mListener.onChoice(mType, mItems[which], mValues[which]);
          safeDismiss();
        }
      }
    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        safeDismiss();
      }
    });

    return builder.create();
  }

  /**
   * dismiss throws IllegalStateException once the host state has been saved, so the fallback
   * closes the dialog without that check.
   */
  private void safeDismiss() {
    try {
      dismiss();
    } catch (IllegalStateException e) {
      dismissAllowingStateLoss();
    }
  }
}
