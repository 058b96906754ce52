/*
 * Shows a date picker seeded with a given date or, without one, the same calendar day 18 years
 * before today, and forwards the chosen date to the host activity, which must implement
 * OnDateSetListener. The fragment is itself the dialog's listener and relays onDateSet to the
 * activity captured in onAttach, dropping it in onDetach. On Samsung devices with API levels 14 to
 * 100 the dialog is built on a wrapped context whose Resources retry string formatting that fails
 * with IllegalFormatConversionException.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.calmedor.android.app.util.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    private static final String TAG = "DatePickerFragment";

    /**
     * A null date leaves the bundle empty, which makes onCreateDialog use the 18-years-back
     * default.
     */
    public static DatePickerFragment getInstance(Date birthday) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        if (birthday != null) {
            args.putSerializable("date", birthday);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private DatePickerDialog.OnDateSetListener mListener;

    public DatePickerFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mListener = (DatePickerDialog.OnDateSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DatePickerDialog.OnDateSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given date, or the current date minus 18 years, as the default date in the picker
        final Calendar c = Calendar.getInstance();
        Bundle savedArgs = getArguments();

        // Only a stored Date replaces the current time; a missing key falls through to the
        // default.
        if (savedArgs != null && savedArgs.getSerializable("date") != null) {
            Date birthday = (Date) savedArgs.getSerializable("date");
            c.setTime(birthday);
        } else {
            // Only the year changes, so month and day stay today's: year Y becomes Y minus 18,
            // clamped to 0 if that would go negative.
            int year = c.get(Calendar.YEAR) - 18;
            c.set(Calendar.YEAR, year > 0 ? year : 0);
        }

        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the values
        // pass through unchanged.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isBrokenSamsungDevice()) {
            ContextWrapper wrapper = new ContextWrapper(getActivity()) {

                private Resources wrappedResources;

                // The replacement Resources is built lazily on first request and then reused for
                // the life of this wrapper, sharing the assets, metrics and configuration of the
                // real one.
                @Override
                public Resources getResources() {
                    Resources r = super.getResources();
                    if (wrappedResources == null) {
                        wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                            @NonNull
                            @Override
                            public String getString(int id, Object... args) {
                                // On failure, the conversion character from the exception picks
                                // the specifier to rewrite: if it is d, every "%d" in the raw
                                // template becomes "%s", and the template is formatted again with
                                // the configuration locale and the same arguments.
                                try {
                                    return super.getString(id, args);
                                } catch (IllegalFormatConversionException e) {
                                    LogUtils.dt(TAG, "IllegalFormatConversionException Fixed!");

                                    String template = super.getString(id)
                                            .replaceAll("%" + e.getConversion(), "%s");

                                    return String.format(getConfiguration().locale, template, args);
                                }
                            }
                        };
                    }
                    return wrappedResources;
                }
            };
            // The Holo Light dialog theme is layered over the wrapper so the picker still gets a
            // dialog style despite the plain ContextWrapper.
            ctx = new ContextThemeWrapper(wrapper, android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog picker = new DatePickerDialog(ctx, this, year, month, day);

        // Capping the picker at the current time keeps future dates from being chosen; this is
        // applied only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());

        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mListener != null) {
            mListener.onDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Helper method to delegate android bug for IllegalFormatConversionException
     *
     * @return true if app is running on samsung with android api between 14 and 100 inclusive
     */
    private static boolean isBrokenSamsungDevice() {
        // The manufacturer match ignores case, so "Samsung" and "SAMSUNG" both count.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(14, 100);
    }

    /**
     * Helper method to detected if current api level between minSdk and maxSdk inclusive
     *
     * @param min minSdk
     * @param max maxSdk
     * @return true if app is running between api level
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
