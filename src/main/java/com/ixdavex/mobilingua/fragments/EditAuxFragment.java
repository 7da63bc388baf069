/*
 * Edits the translation-side name, translation and keyword of a word, plus eleven usage flags. The
 * word and dictionary ids come from the fragment arguments. Without a dictionary id the active
 * dictionary is used, and without a word id the form starts empty. loadData fills the hints and
 * fields from storage. onSaveData, the IEditFragment method, validates the form and writes it into
 * the Word it is given, returning false to block the save. While the copy-native box is checked,
 * the three text fields are disabled and their text is neither loaded nor saved.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.EditActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.Word;

import java.util.UUID;

public class EditAuxFragment extends Fragment implements IEditFragment {

    private CheckBox copyNativeCheckBox;

    private TextInputLayout activityEditNameLayout;
    private TextInputLayout activityEditTranslationLayout;
    private TextInputLayout activityEditKeywordLayout;

    private EditText activityEditNameView;
    private EditText activityEditTranslationView;
    private EditText activityEditKeywordView;

    /**
     * Null means a new word, so loadData leaves the fields and check boxes at their defaults.
     */
    private UUID wordId;
    /**
     * The dictionary supplies the language names used in the hints.
     */
    private UUID dictionaryId;

    /**
     * Each box maps to one bit of the word's flags; loadData and onSaveData must use the same bit
     * for each.
     */
    private CheckBox checkBoxFormal;
    private CheckBox checkBoxInformal;
    private CheckBox checkBoxIdiom;
    private CheckBox checkBoxPhrasal;
    private CheckBox checkBoxSpoken;
    private CheckBox checkBoxCountable;
    private CheckBox checkBoxUncountable;
    private CheckBox checkBoxBrE;
    private CheckBox checkBoxAmE;
    private CheckBox checkBoxSingular;
    private CheckBox checkBoxPlural;

    public EditAuxFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_aux, container, false);

        // Bundle.get plus a cast means these keys must hold UUID values or be absent.
        if (getArguments() != null) {
            wordId = (UUID) getArguments().get(EditActivity.KEY_WORD_ID);
            dictionaryId = (UUID) getArguments().get(EditActivity.KEY_DICTIONARY_ID);
        }

        if (dictionaryId == null)
            dictionaryId = DataHelper.getDictHelper().getActiveDictionary(false).getServerId();

        copyNativeCheckBox = (CheckBox) rootView.findViewById(R.id.copyNativeCheckBox);

        activityEditNameView = (EditText) rootView.findViewById(R.id.activityEditNameView);
        activityEditTranslationView = (EditText) rootView.findViewById(R.id.activityEditTranslationView);
        activityEditKeywordView = (EditText) rootView.findViewById(R.id.activityEditKeywordView);

        activityEditNameLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditNameLayout);
        activityEditTranslationLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditTranslationLayout);
        activityEditKeywordLayout = (TextInputLayout) rootView.findViewById(R.id.activityEditKeywordLayout);

        checkBoxFormal = (CheckBox) rootView.findViewById(R.id.checkFormal);
        checkBoxInformal = (CheckBox) rootView.findViewById(R.id.checkInformal);
        checkBoxIdiom = (CheckBox) rootView.findViewById(R.id.checkIdiom);
        checkBoxPhrasal = (CheckBox) rootView.findViewById(R.id.checkPhrasal);
        checkBoxSpoken = (CheckBox) rootView.findViewById(R.id.checkSpoken);

        checkBoxCountable = (CheckBox) rootView.findViewById(R.id.checkCountable);
        checkBoxUncountable = (CheckBox) rootView.findViewById(R.id.checkUncountable);

        checkBoxBrE = (CheckBox) rootView.findViewById(R.id.checkBrE);
        checkBoxAmE = (CheckBox) rootView.findViewById(R.id.checkAmE);

        checkBoxSingular = (CheckBox) rootView.findViewById(R.id.checkSingular);
        checkBoxPlural = (CheckBox) rootView.findViewById(R.id.checkPlural);

        // The listener is attached before loadData, so the setChecked call there already updates
        // the fields whenever it changes the box.
        copyNativeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                activityEditNameView.setEnabled(!isChecked);
                activityEditTranslationView.setEnabled(!isChecked);
                activityEditKeywordView.setEnabled(!isChecked);
            }
        });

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

        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);

        // The name is entered in the dictionary's translate language, while translation and
        // keyword use its native language; the hints name those languages.
        activityEditNameLayout.setHint(getString(R.string.fragment_edit_name, dictionary.getTranslateDisplayLanguage()));
        activityEditTranslationLayout.setHint(getString(R.string.fragment_edit_translation, dictionary.getNativeDisplayLanguage()));
        activityEditKeywordLayout.setHint(getString(R.string.fragment_edit_keyword, dictionary.getNativeDisplayLanguage()));

        if (wordId != null) {

            Word word = DataHelper.getWordHelper().get(wordId);

            copyNativeCheckBox.setChecked(word.isCopyNative());

            if (word.isCopyNative() == false) {
                activityEditNameView.setText(word.getTranslateData().getName());
                activityEditTranslationView.setText(word.getTranslateData().getTranslation());
                activityEditKeywordView.setText(word.getTranslateData().getKeyWord());
            }

            // Bits are 1 formal, 2 informal, 4 spoken, 8 idiom, 16 phrasal, 32 countable, 64
            // uncountable, 128 BrE, 256 AmE, 512 singular, 1024 plural. A stored 129 ticks Formal
            // and BrE.
            checkBoxFormal.setChecked((word.getFlags() & 1) > 0);
            checkBoxInformal.setChecked((word.getFlags() & 2) > 0);
            checkBoxSpoken.setChecked((word.getFlags() & 4) > 0);
            checkBoxIdiom.setChecked((word.getFlags() & 8) > 0);
            checkBoxPhrasal.setChecked((word.getFlags() & 0x10) > 0);
            checkBoxCountable.setChecked((word.getFlags() & 0x20) > 0);
            checkBoxUncountable.setChecked((word.getFlags() & 0x40) > 0);
            checkBoxBrE.setChecked((word.getFlags() & 0x80) > 0);
            checkBoxAmE.setChecked((word.getFlags() & 0x100) > 0);
            checkBoxSingular.setChecked((word.getFlags() & 0x200) > 0);
            checkBoxPlural.setChecked((word.getFlags() & 0x400) > 0);
        }

        // This is also set directly because the listener fires only when the checked state
        // changes; for a new word it never does.
        activityEditNameView.setEnabled(!copyNativeCheckBox.isChecked());
        activityEditTranslationView.setEnabled(!copyNativeCheckBox.isChecked());
        activityEditKeywordView.setEnabled(!copyNativeCheckBox.isChecked());

        copyNativeCheckBox.requestFocus();
    }

    /**
     * On a validation failure the word is left untouched.
     */
    @Override
    public boolean onSaveData(Word word) {

        // Reset errors.
        activityEditNameView.setError(null);
        activityEditTranslationView.setError(null);

        if (!copyNativeCheckBox.isChecked()) {

            View focusView = null;
            boolean cancel = false;

            // Translation is checked before name, so when both are empty the later check wins and
            // focus lands on the name field. The keyword is optional.
            if (TextUtils.isEmpty(activityEditTranslationView.getText())) {
                activityEditTranslationView.setError(getString(R.string.fragment_edit_required));
                focusView = activityEditTranslationView;
                cancel = true;
            }

            if (TextUtils.isEmpty(activityEditNameView.getText())) {
                activityEditNameView.setError(getString(R.string.fragment_edit_required));
                focusView = activityEditNameView;
                cancel = true;
            }

            //Если возникли ошибки заполнения - завершаем работу и выводим сообщение
            if (cancel) {
                focusView.requestFocus();
                return false;
            }
        }

        // With copy-native on, the word's translate data keeps whatever values it already had.
        word.setCopyNative(copyNativeCheckBox.isChecked());

        if (!copyNativeCheckBox.isChecked()) {
            word.getTranslateData().setName(activityEditNameView.getText().toString());
            word.getTranslateData().setTranslation(activityEditTranslationView.getText().toString());
            word.getTranslateData().setKeyWord(activityEditKeywordView.getText().toString());
        }

        // Flags are rebuilt from zero, so stored bits outside these eleven are not kept. Spoken
        // and Plural ticked give 4 + 1024 = 1028.
        int flags = 0;

        if (checkBoxFormal.isChecked()) flags += 1;
        if (checkBoxInformal.isChecked()) flags += 2;
        if (checkBoxSpoken.isChecked()) flags += 4;
        if (checkBoxIdiom.isChecked()) flags += 8;
        if (checkBoxPhrasal.isChecked()) flags += 16;
        if (checkBoxCountable.isChecked()) flags += 32;
        if (checkBoxUncountable.isChecked()) flags += 64;
        if (checkBoxBrE.isChecked()) flags += 128;
        if (checkBoxAmE.isChecked()) flags += 256;
        if (checkBoxSingular.isChecked()) flags += 512;
        if (checkBoxPlural.isChecked()) flags += 1024;

        word.setFlags(flags);

        return true;
    }

}
