/*
 * Collects tutor session options: a word count from 1 to 1000, the translation direction, and a
 * set of language levels shown as checkboxes. Each level is encoded as bit i of a mask, where i is
 * the checkbox's child index. Each time the fragment becomes visible, it re-reads the dictionary
 * chosen in the hosting TutorActivity and updates the labels and checkbox states. Then it applies
 * the stored or default level mask to the enabled boxes. The getters read the current widget
 * values directly, and the word count and direction are saved across recreation.
 */
package com.ixdavex.mobilingua.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.Locale;
import java.util.UUID;

public class TutorOptionsFragment extends Fragment {
    private static final int WORDS_COUNT_PICKER_MIN = 1;
    private static final int WORDS_COUNT_PICKER_MAX = 1000;

    private static final String STATE_KEY_WORDS_COUNT = "WordsCount";
    private static final String STATE_KEY_DIRECTION_NATIVE = "DirectionNative";

    private NumberPicker wordsCountNumberPicker;
    private TextView nativeTextView;
    private TextView translateTextView;
    private TextView dictionaryTextView;
    private View levelsLayout;
    private LinearLayout levelsCheckboxesLayout;

    private UUID dictionaryId;
    /**
     * True shows the dictionary's native language first; false swaps the two labels.
     */
    private boolean directionNative = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_tutor_options, container, false);

        wordsCountNumberPicker = (NumberPicker)rootView.findViewById(R.id.wordsCountNumberPicker);
        nativeTextView = (TextView)rootView.findViewById(R.id.nativeTextView);
        translateTextView = (TextView)rootView.findViewById(R.id.translateTextView);
        dictionaryTextView = (TextView)rootView.findViewById(R.id.dictionaryTextView);
        levelsLayout = rootView.findViewById(R.id.levelsLayout);
        levelsCheckboxesLayout = (LinearLayout)rootView.findViewById(R.id.levelsCheckboxesLayout);

        rootView.findViewById(R.id.swapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the direction re-runs updateDictionary, which redraws both language
                // labels in the new order.
                directionNative = !directionNative;
                updateDictionary();
            }
        });

        // The initial values come from preferences; onViewStateRestored then replaces the word
        // count and direction with saved values after a recreation.
        wordsCountNumberPicker.setMinValue(WORDS_COUNT_PICKER_MIN);
        wordsCountNumberPicker.setMaxValue(WORDS_COUNT_PICKER_MAX);
        wordsCountNumberPicker.setValue(PreferenceStore.getTutorWordsLimit());

        directionNative = PreferenceStore.getTutorDirection();

        return rootView;
    }

    private void updateDictionary() {
        // Requires a host that is a TutorActivity, and the dictionary is re-fetched on every call
        // so a selection changed elsewhere is reflected.
        dictionaryId = ((TutorActivity)getActivity()).getDictionaryId();
        Dictionary dictionary = DataHelper.getDictHelper().get(dictionaryId);
        dictionaryTextView.setText(dictionary.getName());

        // Levels are hidden unless the dictionary has a system dictionary id; then child i is
        // enabled only if bit i of its level mask is set. Example: mask 5 (binary 101) enables
        // children 0 and 2 and unchecks and disables child 1.
        levelsLayout.setVisibility(View.GONE);
        if (dictionary.getSystemDictionaryId() != null) {
            levelsLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < levelsCheckboxesLayout.getChildCount(); i++) {
                View nextChild = levelsCheckboxesLayout.getChildAt(i);
                if (nextChild instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox)nextChild;
                    if ((dictionary.getLanguageLevels() & (1 << i)) == 0) {
                        checkBox.setChecked(false);
                        checkBox.setEnabled(false);
                    }
                    else {
                        checkBox.setEnabled(true);
                    }
                }
            }
        }

        try {
            // Language codes are turned into display names through Locale; any failure is only
            // logged, and the labels keep their previous text.
            String nativeLanguage = getString(R.string.fragment_tutor_options_native,
                    new Locale(dictionary.getNativeLanguage()).getDisplayLanguage());
            String translateLanguage = getString(R.string.fragment_tutor_options_translate,
                    new Locale(dictionary.getTranslateLanguage()).getDisplayLanguage());

            if (directionNative) {
                nativeTextView.setText(nativeLanguage);
                translateTextView.setText(translateLanguage);
            }
            else {
                nativeTextView.setText(translateLanguage);
                translateTextView.setText(nativeLanguage);
            }
        }
        catch (Exception ex) {
            Log.e(TutorOptionsFragment.class.getName(), ex.toString());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // updateDictionary must run first because it decides which boxes are enabled, and
        // setLevels only applies the mask to enabled boxes.
        if (isVisibleToUser) {
            updateDictionary();
            setLevels();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the word count and direction are saved; the level checkboxes are rebuilt by
        // setLevels the next time the fragment becomes visible.
        outState.putInt(STATE_KEY_WORDS_COUNT, wordsCountNumberPicker.getValue());
        outState.putBoolean(STATE_KEY_DIRECTION_NATIVE, directionNative);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            wordsCountNumberPicker.setValue(savedInstanceState.getInt(STATE_KEY_WORDS_COUNT));
            directionNative = savedInstanceState.getBoolean(STATE_KEY_DIRECTION_NATIVE);
        }
    }

    public int getWordsCount() {
        return wordsCountNumberPicker.getValue();
    }

    public boolean isDirectionNative() { return directionNative;  }

    /**
     * Adds 1 << i for each checked box at child index i. Example: checked boxes at indices 0 and 3
     * give 1 + 8 = 9. Disabled boxes were unchecked by updateDictionary, so they add nothing.
     */
    public int getLevels() {
        int levels = 0;
        for (int i = 0; i < levelsCheckboxesLayout.getChildCount(); i++) {
            View nextChild = levelsCheckboxesLayout.getChildAt(i);
            if (nextChild instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) nextChild;
                if (checkBox.isChecked()) {
                    levels = levels + (1 << i);
                }
            }
        }

        return levels;
    }

    private void setLevels() {
        // A stored mask of 0 means no saved choice, so the dictionary filter level's value is used
        // as the default mask.
        int levels = PreferenceStore.getTutorLevels();
        if (levels == 0) {
            levels = PreferenceStore.getFilterDictsLevel().getValue();
        }

        int enabledCount = 0;
        CheckBox enabledCheckBox = null;
        for (int i = 0; i < levelsCheckboxesLayout.getChildCount(); i++) {
            View nextChild = levelsCheckboxesLayout.getChildAt(i);
            if (nextChild instanceof CheckBox) {
                CheckBox checkBox = (CheckBox)nextChild;
                if (checkBox.isEnabled()) {
                    enabledCheckBox = checkBox;
                    enabledCount++;
                    // Disabled boxes are left untouched and stay unchecked. Example: mask 6 checks
                    // enabled children 1 and 2 and unchecks enabled child 0.
                    checkBox.setChecked((1 << i & levels) > 0);
                }
            }
        }

        // If only one level's checkbox is enabled
        // then check this checkbox immediately
        if (enabledCount == 1 && enabledCheckBox != null) {
            enabledCheckBox.setChecked(true);
        }
    }
}
