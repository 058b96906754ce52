/*
 * Shows the user's coin balance next to a tinted coin icon, with one button that closes the dialog
 * and asks the host to start a refill. The balance comes from default shared preferences each time
 * the view is built. The host context must implement Callbacks: onAttach throws otherwise, and
 * onDetach clears the reference so a late click only dismisses.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;

public class BalanceDialogFragment extends NoTitleDialogFragment {

  public interface Callbacks {
    void onRefillClicked();
  }

  private Callbacks mCallbacks;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof Callbacks)) {
      throw new IllegalStateException("Context must implement dialog fragment's callbacks.");
    }
    mCallbacks = (Callbacks) context;
  }

  @Override
  public void onDetach() {
    mCallbacks = null;
    super.onDetach();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.dialog_balance, container, false);

    Button fill = (Button) v.findViewById(R.id.btn_action);
    // Clearing the transformation method makes older platforms show the button text exactly as
    // written instead of transformed by the style.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      fill.setTransformationMethod(null);
    }
    fill.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only a resumed dialog reacts, so dismissal and the callback never run after the state is
        // saved.
        if (isResumed()) {
          safeDismiss();

          if (mCallbacks != null) {
            mCallbacks.onRefillClicked();
          }
        }
      }
    });

    TextView balance = (TextView) v.findViewById(R.id.text);
    // A missing balance key shows as "0".
    String value = String.valueOf(
        PreferenceManager.getDefaultSharedPreferences(getContext())
            .getInt(WMApp.PREF_USER_BALANCE, 0)
    );
    balance.setText(value);

    VectorDrawableCompat coins = VectorDrawableCompat.create(
        getResources(), R.drawable.ic_coins,
        getContext().getTheme()
    );
    if (coins != null) {
      // The icon is a square whose side equals the text size in pixels, e.g. 42.0f text gives 42
      // by 42 bounds.
      int size = (int) balance.getTextSize();
      coins.setBounds(0, 0, size, size);
      // Mutating first keeps the yellow tint from spreading to other drawables that share the same
      // state.
      coins = (VectorDrawableCompat) coins.mutate();
      coins.setTint(ContextCompat.getColor(getContext(), R.color.yellow));
    }
    // When the vector could not be created, coins is null and the text is shown without a start
    // icon.
    TextViewCompat.setCompoundDrawablesRelative(balance, coins, null, null, null);

    return v;
  }
}
