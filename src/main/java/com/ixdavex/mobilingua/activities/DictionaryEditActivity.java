/*
 * Creates a new dictionary or edits an existing one: a name plus a native and a translate language
 * chosen from two spinners. A dictionary id in the intent extras switches to edit mode.
 * prepareView must run before loadData, because loadData uses the spinners and the languages list
 * that prepareView sets up. A spinner position is turned into a language code with
 * languages.get(position), which relies on getDisplayLanguages and getLanguages being in the same
 * order. Saving checks the name, writes the dictionary through DataHelper and returns RESULT_OK.
 */
package com.ixdavex.mobilingua.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DictionaryEditActivity extends AppCompatActivity {

    /**
     * The value under this key is cast to UUID, so callers must put a UUID extra.
     */
    public static String KEY_DICTIONARY_ID = "DictionaryId";
    public static String KEY_NATIVE_LANGUAGE = "NativeLanguage";
    public static String KEY_TRANSLATE_LANGUAGE = "TranslateLanguage";


    private Spinner nativeSpinner;
    private Spinner translateSpinner;
    private EditText nameView;

    /**
     * Null means a new dictionary is being created.
     */
    UUID dictionaryId;

    List<String> languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary_edit);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            // A missing key yields null, which leaves the screen in create mode.
            dictionaryId = (UUID) getIntent().getExtras().get(KEY_DICTIONARY_ID);
        }

        prepareView();
        loadData();
    }

    private void prepareView() {
        nameView = (EditText) findViewById(R.id.nameView);

        nativeSpinner = (Spinner) findViewById(R.id.nativeSpinner);
        translateSpinner = (Spinner) findViewById(R.id.translateSpinner);

        // A fixed-size list, used only for lookups by position and by value.
        languages = Arrays.asList(LanguageHelper.getLanguages());

        // The adapter is backed by a growable ArrayList because add would throw on an adapter
        // built over a plain array.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        for (CharSequence language : LanguageHelper.getDisplayLanguages()) {
            adapter.add(language.toString());
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nativeSpinner.setAdapter(adapter);
        nativeSpinner.setOnItemSelectedListener(new ItemSelectedListener());

        // Each spinner gets its own adapter and list.
        ArrayAdapter<String> translateAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        for (CharSequence language : LanguageHelper.getDisplayLanguages()) {
            translateAdapter.add(language.toString());
        }
        translateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        translateSpinner.setAdapter(translateAdapter);
        translateSpinner.setOnItemSelectedListener(new ItemSelectedListener());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dictionary_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for the items handled here. A failed save keeps the screen open with
        // the error showing.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                if (save())
                    finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Returns false and focuses the name field when the name is empty. Otherwise it saves and
     * returns true.
     */
    private boolean save() {
        // Reset errors.
        nameView.setError(null);

        View focusView = null;

        // isEmpty is true for null or zero length, so a name made only of spaces passes.
        if (TextUtils.isEmpty(nameView.getText())){
            nameView.setError(getString(R.string.activity_dictionary_edit_required));
            focusView = nameView;
        }

        if (focusView != null) {
            // There was an error; don't attempt save and focus the first
            // form field with an error.
            focusView.requestFocus();
            return false;
        } else {
            Dictionary dictionary;
            // An existing dictionary is loaded by id so its other fields are kept when the edited
            // ones are overwritten.
            if (dictionaryId == null) {
                dictionary = new Dictionary(null);
            }   else {
                dictionary = DataHelper.getDictHelper().get(dictionaryId);
            }

            dictionary.setName(nameView.getText().toString());
            dictionary.setNativeLanguage(languages.get(nativeSpinner.getSelectedItemPosition()));
            dictionary.setTranslateLanguage(languages.get(translateSpinner.getSelectedItemPosition()));
            // The language levels are reset to LanguageLevel.getValuesSum() on every save,
            // including edits of an existing dictionary.
            dictionary.setLanguageLevels(LanguageLevel.getValuesSum());

            DataHelper.getDictHelper().save(dictionary, true);


            Toast.makeText(this, R.string.activity_dictionary_edit_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            return true;
        }
    }

    private void loadData() {
        // Languages are chosen in order of precedence: the stored dictionary, then the intent
        // extras, then the preferences when an extra is null or empty.
        String nativeLanguage = getIntent().getStringExtra(KEY_NATIVE_LANGUAGE);
        String translateLanguage = getIntent().getStringExtra(KEY_TRANSLATE_LANGUAGE);

        if (TextUtils.isEmpty(nativeLanguage))
            nativeLanguage = PreferenceHelper.getLanguageNative();

        if (TextUtils.isEmpty(translateLanguage))
            translateLanguage = PreferenceHelper.getLanguageLearn();

        if (dictionaryId != null) {
            Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);
            nativeLanguage = dictionary.getNativeLanguage();
            translateLanguage = dictionary.getTranslateLanguage();
            nameView.setText(dictionary.getName());
        }


        // A code that is not in languages gives indexOf -1, and that value is passed to
        // setSelection as it is.
        nativeSpinner.setSelection(languages.indexOf(nativeLanguage));
        translateSpinner.setSelection(languages.indexOf(translateLanguage));
    }


    private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // This can also fire for the initial selection and for the setSelection calls in
            // loadData, so checkLanguage can run for preset languages as well as for user picks.
            String language = languages.get(position);
            LanguageHelper.checkLanguage(DictionaryEditActivity.this, language);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
