/*
 * Lets the user pick languages (several) or a country (one) from a sorted list and hands the
 * chosen ISO codes back to the caller as the activity result. onCreate chooses the mode from
 * whichever extra is present, checking languages first. It builds display names, sorts them by
 * name and rewrites mISOValues in the same order, so a list position indexes its code. Existing
 * choices from the extras are checked and scrolled into view. Leaving by the back key or the home
 * button runs onBackPressed, which maps the checked positions through mISOValues and sets the
 * result before finishing.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ListChoiceActivity extends BaseActivity {

    private static final String TAG = "ListChoiceActivity";

    public static final String EXTRA_USER_LANGUAGES = "extra_user_languages";
    public static final String EXTRA_USER_COUNTRY = "extra_user_country";

    /**
     * ISO codes in list order: after sorting, entry i is the code shown at list position i, which
     * onBackPressed relies on.
     */
    private String mISOValues[];
    private ListView mListView;
    /**
     * True in languages mode; decides whether the result carries a list of codes or a single
     * country code.
     */
    private boolean mIsLangs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_choise);

        setupBackNavigation();

        ArrayList<String> userLangs = getIntent().getStringArrayListExtra(EXTRA_USER_LANGUAGES);
        String userCountry = getIntent().getStringExtra(EXTRA_USER_COUNTRY);

        mListView = (ListView) findViewById(R.id.list_choice);
        ArrayAdapter<String> adapter = null;
        final ArrayList<Integer> selected = new ArrayList<>();
        // A languages extra wins even if a country extra is also present.
        if (userLangs != null) {
            setTitle(R.string.languages_title);

            mIsLangs = true;

            // The user's codes go into a set, so exact duplicates are matched only once below.
            Set<String> userSet = new HashSet<>();
            userSet.addAll(userLangs);

            mISOValues = getResources().getStringArray(R.array.languages_iso_code);
            String[] langNames = new String[mISOValues.length];

            List<Map.Entry<String, String>> list = new LinkedList<>();
            for (String lang : mISOValues) {
                Locale locale;

                // A code with an underscore is split into language and country parts, except that
                // the suffixes hans and hant map straight to the simplified and traditional
                // Chinese locales.
                if (lang.contains("_")) {
                    int splitPos = lang.indexOf("_");
                    String country = lang.substring(splitPos + 1, lang.length());

                    if (country.equalsIgnoreCase("hans")) {
                        locale = Locale.SIMPLIFIED_CHINESE;
                    } else if (country.equalsIgnoreCase("hant")) {
                        locale = Locale.TRADITIONAL_CHINESE;
                    } else {
                        locale = new Locale(lang.substring(0, splitPos), country);
                    }
                } else {
                    locale = new Locale(lang);
                }

                // Each language is named in its own language rather than the device's, so fr shows
                // as français.
                list.add(new AbstractMap.SimpleEntry<>(lang, locale.getDisplayName(locale)));
            }

            // Case-insensitive sort by display name; each entry keeps its code paired with its
            // name through the sort.
            Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                    return lhs.getValue().compareToIgnoreCase(rhs.getValue());
                }
            });

            for (int i = 0; i < list.size(); i++) {
                Map.Entry<String, String> entry = list.get(i);
                langNames[i] = entry.getValue();
                // Overwriting the codes array in place works because list already holds every
                // code, and it keeps positions and codes aligned.
                mISOValues[i] = entry.getKey();

                for (String userLang : userSet) {
                    // Matching ignores case, so stored codes need not match the resource array's
                    // casing.
                    if (entry.getKey().equalsIgnoreCase(userLang)) {
                        selected.add(i);
                    }
                }
            }

            adapter = new ArrayAdapter<String>(this, R.layout.list_item_multiple_choice, R.id.text_choice,
                    langNames);
        } else if (userCountry != null) {

            LogUtils.dt(TAG, "ExtraCountry = " + userCountry);

            // Single choice, so at most one country can be checked.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mIsLangs = false;
            setTitle(R.string.edit_profile_location_country);

            // Every two-letter country code the runtime knows.
            mISOValues = Locale.getISOCountries();

            String[] countryNames = new String[mISOValues.length];

            List<Map.Entry<String, String>> list = new LinkedList<>();
            for (String code : mISOValues) {
                // getDisplayCountry with no argument names the country in the device's default
                // locale, unlike the language names above.
                Locale locale = new Locale(code, code);
                list.add(new AbstractMap.SimpleEntry<>(code, locale.getDisplayCountry()));
            }

            Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                    return lhs.getValue().compareToIgnoreCase(rhs.getValue());
                }
            });

            for (int i = 0; i < list.size(); i++) {
                Map.Entry<String, String> entry = list.get(i);
                countryNames[i] = entry.getValue();
                mISOValues[i] = entry.getKey();

                if (entry.getKey().equalsIgnoreCase(userCountry)) {
                    selected.add(i);
                }
            }

            adapter = new ArrayAdapter<String>(this, R.layout.list_item_single_choice, R.id.text_choice,
                    countryNames);
        }

        mListView.setAdapter(adapter);

        for (int position : selected) {
            mListView.setItemChecked(position, true);
        }

        // Scrolls so the first checked item sits a row or two below the top rather than at it. For
        // example, a checked item at position 10 gives setSelection(8) on Lollipop and later, and
        // setSelection(9) before.
        if (selected.size() > 0) {
            int offset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 2 : 1;
            mListView.setSelection(selected.get(0) - offset);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        // The toolbar's up button also goes through onBackPressed, so it returns the same result
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        ArrayList<String> chosenIso = new ArrayList<>();

        // Only entries whose value is true count, since the sparse array can keep unchecked
        // positions as false.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);

                chosenIso.add(mISOValues[position]);
            }
        }

        Intent data = new Intent();
        if (mIsLangs) {
            data.putStringArrayListExtra(EXTRA_USER_LANGUAGES, chosenIso);
        } else {
            // With nothing checked, the country extra is an empty string rather than absent.
            data.putExtra(EXTRA_USER_COUNTRY,
                    chosenIso.size() > 0 ? chosenIso.get(0) : "");
        }

        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(Activity.RESULT_OK, data);

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void applyWindowsInset(int topInset, int bottomInset) {
        // The toolbar takes the top inset as its top padding and keeps its own bottom padding.
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            applyWindowsInsetToView(toolbar, topInset, toolbar.getPaddingBottom());
        }

        if (mListView != null) {
            // The list takes the bottom inset as its bottom padding, plus a top margin of action
            // bar height plus top inset so it starts under the toolbar. For example, a 56 px bar
            // and a 24 px inset give 80. The params are reassigned only when the margin changes,
            // which avoids requesting a new layout each time.
            applyWindowsInsetToView(mListView, mListView.getPaddingTop(), bottomInset);

            int spaceToolbar = UIUtils.calculateActionBarSize(this);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
            if (lp2.topMargin != spaceToolbar + topInset) {
                lp2.topMargin = spaceToolbar + topInset;

                mListView.setLayoutParams(lp2);
            }
        }

    }
}
