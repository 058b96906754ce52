/*
 * Shows a profile parameter's items as a single-choice list and returns the tapped one. launch
 * sends the type and current value; onCreate maps the type to a parameter name, pre-checks the
 * matching row, and a tap returns type, item text and position with RESULT_OK before finishing.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calmedor.android.app.model.Parameter;

import java.util.List;

/**
 * Picks one value of a profile parameter (type 0 gender, 1 purpose, 2 relationship, 3 living,
 * 4 kids, 5 smoking, 6 drinking, 7 education, 8 sexuality). The result carries the type, the
 * chosen text and its position.
 */
public class EditProfileChoiceActivity extends BaseActivity {

    public static final int REQUEST_CODE = 202;
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_POSITION = "extra_position";

    /**
     * The array index is the type code, so this order must match the type numbers that callers
     * pass.
     */
    private static final String[] PARAMETERS = {"gender", "purpose", "relationship", "living", "kids",
            "smoking", "drinking", "education", "sexuality"};

    public static void launch(Fragment fragment, int type, String value) {
        Intent intent = new Intent(fragment.getActivity(), EditProfileChoiceActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TEXT_VALUE, value);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        // Out-of-range types are clamped instead of throwing: type 12 becomes 8, "sexuality", and
        // -3 becomes 0, "gender".
        Parameter parameter = Parameter.getInstance(PARAMETERS[Math.max(0, Math.min(type, PARAMETERS.length - 1))]);
        final List<String> items = parameter.getItems(this);

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
        // The current value is looked up in getValues, not the displayed items, which assumes both
        // lists share positions; a missing or null value gives -1 and leaves no row checked.
        int checked = parameter.getValues().indexOf(getIntent().getStringExtra(EXTRA_TEXT_VALUE));
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra(EXTRA_TYPE, type);
                // The result carries the displayed item text, while the position lets the caller
                // map back to the stored value.
                data.putExtra(EXTRA_TEXT_VALUE, items.get(position));
                data.putExtra(EXTRA_POSITION, position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
