/*
 * Edits one text field in a plain EditText prefilled with the passed value. The Done action
 * returns the launching type and the trimmed text with RESULT_OK, then closes.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.calmedor.android.app.R;

/**
 * Edits one text of the profile (type TYPE_ABOUT, TYPE_JOB, TYPE_COMPANY, TYPE_INTERESTS or
 * TYPE_CITY of BaseActivity). Done returns the type and the new text.
 */
public class EditProfileItemActivity extends BaseActivity {

    public static final int REQUEST_CODE = 203;

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEditText = new EditText(this);
        mEditText.setText(getIntent().getStringExtra(EXTRA_TEXT_VALUE));
        setContentView(mEditText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_done, Menu.NONE, R.string.button_ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            Intent data = new Intent();
            // The type is echoed back from the launching intent, so callers can tell fields apart;
            // it is -1 if none was sent.
            data.putExtra(EXTRA_TEXT_TYPE, getIntent().getIntExtra(EXTRA_TEXT_TYPE, -1));
            // Trimming turns "  Paris " into "Paris"; whitespace-only input becomes an empty
            // string.
            data.putExtra(EXTRA_TEXT_VALUE, mEditText.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
