/*
 * A form fragment for creating or editing one word of a dictionary. onCreateView takes the word
 * and dictionary ids from the fragment arguments and falls back to the active dictionary when no
 * dictionary id is given. It then binds the input views and calls loadData, which labels the
 * fields with the dictionary's language names and fills them from either the stored word or plain
 * argument strings. The host later calls onSaveData through IEditFragment to check the required
 * fields and copy the form into a Word. onSaveData only works after onCreateView has bound the
 * views.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.db.data.Word;

import java.util.UUID;

public class EditMainFragment extends Fragment implements IEditFragment {
    private EditText activityEditNameView;
    private EditText activityEditTranslationView;
    private EditText activityEditExampleView;
    private EditText activityEditExampleTranslationView;
    private EditText activityEditKeywordView;
    private EditText activityEditTranscriptionView;

    private TextInputLayout activityEditNameLayout;
    private TextInputLayout activityEditTranslationLayout;
    private TextInputLayout activityEditExampleLayout;
    private TextInputLayout activityEditExampleTranslationLayout;
    private TextInputLayout activityEditKeywordLayout;

    private UUID wordId;
    private UUID dictionaryId;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_main, container, false);

        if (getArguments() != null) {
            // The arguments carry these ids as UUID objects; a missing key leaves wordId null,
            // which loadData treats as creating a new word.
            wordId = (UUID) getArguments().get(EditActivity.KEY_WORD_ID);
            dictionaryId = (UUID) getArguments().get(EditActivity.KEY_DICTIONARY_ID);
        }

        // Without a dictionary id, the server id of the active dictionary is used, so loadData
        // always has a dictionary to read.
        if (dictionaryId == null) {
            dictionaryId = DataHelper.getDictHelper().getActiveDictionary(false).getServerId();
        }

        activityEditNameView = (EditText) rootView.findViewById(R.id.activityEditNameView);
        activityEditTranslationView = (EditText) rootView.findViewById(R.id.activityEditTranslationView);
        activityEditExampleView = (EditText) rootView.findViewById(R.id.activityEditExampleView);
        activityEditExampleTranslationView = (EditText) rootView.findViewById(R.id.activityEditExampleTranslationView);
        activityEditKeywordView = (EditText) rootView.findViewById(R.id.activityEditKeywordView);
        activityEditTranscriptionView = (EditText) rootView.findViewById(R.id.activityEditTranscriptionView);

        activityEditNameLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditNameLayout);
        activityEditTranslationLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditTranslationLayout);
        activityEditExampleLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditExampleLayout);
        activityEditExampleTranslationLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditExampleTranslationLayout);
        activityEditKeywordLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditKeywordLayout);

        // Must run after every findViewById above, since loadData writes hints and text straight
        // into these views.
        loadData();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadData() {
        // The dictionary supplies only the native and translation language display names used in
        // the field hints.
        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);

        activityEditNameLayout.setHint(getString(R.string.fragment_edit_name, dictionary.getNativeDisplayLanguage()));
        activityEditTranslationLayout.setHint(getString(R.string.fragment_edit_name, dictionary.getTranslateDisplayLanguage()));
        activityEditExampleLayout.setHint(getString(R.string.fragment_edit_example, dictionary.getNativeDisplayLanguage()));
        activityEditExampleTranslationLayout.setHint(getString(R.string.fragment_edit_example_translation, dictionary.getTranslateDisplayLanguage()));
        activityEditKeywordLayout.setHint(getString(R.string.fragment_edit_keyword, dictionary.getTranslateDisplayLanguage()));

        // An existing word is being edited, so every field is filled from the stored record and
        // the arguments' text values are ignored.
        if (wordId != null) {
            Word word = DataHelper.getWordHelper().get(wordId);
            activityEditTranscriptionView.setText(word.getTranscription());
            activityEditExampleView.setText(word.getExample());
            activityEditExampleTranslationView.setText(word.getTranslateExample());
            activityEditNameView.setText(word.getNativeData().getName());
            activityEditTranslationView.setText(word.getNativeData().getTranslation());
            activityEditKeywordView.setText(word.getNativeData().getKeyWord());
        } else if (getArguments() != null) {
            activityEditTranscriptionView.setText(getArguments().getString(EditActivity.KEY_WORD_TRANSCRIPTION));
            activityEditExampleView.setText(getArguments().getString(EditActivity.KEY_WORD_EXAMPLE, ""));
            activityEditExampleTranslationView.setText(getArguments().getString(EditActivity.KEY_WORD_EXAMPLE_TRANSLATION));
            activityEditNameView.setText(getArguments().getString(EditActivity.KEY_WORD_NATIVE_NAME));
            activityEditTranslationView.setText(getArguments().getString(EditActivity.KEY_WORD_NATIVE_TRANSLATION));
            activityEditKeywordView.setText(getArguments().getString(EditActivity.KEY_WORD_NATIVE_TRANSLATION));
        }
    }

    @Override
    public boolean onSaveData(Word word) {
        boolean result  = true;
        // Clears errors from an earlier attempt so that fields the user has since filled lose
        // their message.
        activityEditNameView.setError(null);
        activityEditTranslationView.setError(null);

        View focusView = null;
        if (TextUtils.isEmpty(activityEditTranslationView.getText())) {
            activityEditTranslationView.setError(getString(R.string.fragment_edit_required));
            focusView = activityEditTranslationView;
        }

        // Name is checked after translation so that, when both are empty, both show an error but
        // focus lands on the name field.
        if (TextUtils.isEmpty(activityEditNameView.getText())) {
            activityEditNameView.setError(getString(R.string.fragment_edit_required));
            focusView = activityEditNameView;
        }

        // The word is modified only when both required fields are filled; on failure it is left
        // untouched and false tells the caller not to save.
        if (focusView != null) {
            focusView.requestFocus();
            result =  false;
        } else {
            // The language level is reset to None on every successful save, including edits of an
            // existing word.
            word.setLanguageLevel(LanguageLevel.None);
            word.setExample(activityEditExampleView.getText().toString());
            word.setTranslateExample(activityEditExampleTranslationView.getText().toString());
            word.setTranscription(activityEditTranscriptionView.getText().toString());
            word.getNativeData().setName(activityEditNameView.getText().toString());
            word.getNativeData().setTranslation(activityEditTranslationView.getText().toString());
            word.getNativeData().setKeyWord(activityEditKeywordView.getText().toString());
        }
        return result;
    }

}
