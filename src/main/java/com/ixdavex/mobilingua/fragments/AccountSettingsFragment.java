/*
 * Shows the account preference screen from an XML resource and keeps each preference's summary in
 * step with its stored value. onCreate fills the summaries for threshold, test result, user level
 * and test interval. onStart fills the two language lists and registers this fragment for
 * preference changes, and onStop unregisters it, so changes are handled only between those calls.
 * Each handled change refreshes the matching summary and sets the settings-changed flag in
 * PreferenceStore. Changing the learning language also resets the vocabulary test date, result and
 * language filter.
 */
package com.ixdavex.mobilingua.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.data.LanguageLevel;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.Date;
import java.util.Locale;

public class AccountSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String KeySearchInKeyWord = "pref_searchInKeyWord";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_preferences);

        // Summaries are format strings filled with the current values read through
        // PreferenceHelper.
        Preference pref = findPreference(getString(R.string.pref_key_vocabulary_threshold));
        pref.setSummary(getString(R.string.pref_summary_vocabulary_threshold, PreferenceHelper.getVocabularyThreshold()));

        pref = findPreference(getString(R.string.pref_key_vocabulary_test));
        pref.setSummary(getString(R.string.pref_summary_vocabulary_test, PreferenceHelper.getVocabularyTestResult()));

        pref = findPreference(getString(R.string.pref_key_user_level));
        // The user level is shown through its display name, not the raw value.
        pref.setSummary(LanguageLevel.getDisplayName(getActivity(), PreferenceHelper.getUserLevel().getValue()));

        pref = findPreference(getString(R.string.pref_key_test_interval));
        pref.setSummary(getString(R.string.pref_summary_test_interval, PreferenceHelper.getTestInterval()));
    }

    /**
     * Both language lists use codes as stored values and display names as entries. The two arrays
     * from LanguageHelper must therefore align index by index. The summary shows the stored code's
     * display name, and setValue marks it as the checked entry.
     */
    private void languagesSetup() {
        String languageNativePreferenceKey = getString(R.string.pref_key_language_native);
        ListPreference nativePref = (ListPreference) findPreference(languageNativePreferenceKey);
        nativePref.setEntryValues(LanguageHelper.getLanguages());
        nativePref.setEntries(LanguageHelper.getDisplayLanguages());
        nativePref.setSummary(new Locale(PreferenceHelper.getLanguageNative()).getDisplayLanguage());
        nativePref.setValue(PreferenceHelper.getLanguageNative());

        String languageLearnPreferenceKey = getString(R.string.pref_key_language_learn);
        ListPreference learnPref = (ListPreference) findPreference(languageLearnPreferenceKey);
        learnPref.setEntryValues(LanguageHelper.getLanguages());
        learnPref.setEntries(LanguageHelper.getDisplayLanguages());
        learnPref.setSummary(new Locale(PreferenceHelper.getLanguageLearn()).getDisplayLanguage());
        learnPref.setValue(PreferenceHelper.getLanguageLearn());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen shows the current stored languages.
        languagesSetup();
        // Paired with the unregister call in onStop, so the listener never stays registered after
        // the fragment stops.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Looked up before the branches. A key matching none of the five handled keys changes
        // nothing.
        Preference pref = findPreference(key);

        if (key.equals(getString(R.string.pref_key_vocabulary_threshold))) {
            pref.setSummary(getString(R.string.pref_summary_vocabulary_threshold, PreferenceHelper.getVocabularyThreshold()));
            PreferenceStore.setUserSettingsChanged(true);
        }

        if (key.equals(getString(R.string.pref_key_language_native))) {
            pref.setSummary(new Locale(PreferenceHelper.getLanguageNative()).getDisplayLanguage());
            LanguageHelper.checkLanguage(getActivity(), PreferenceHelper.getLanguageNative());
            PreferenceStore.setUserSettingsChanged(true);
        }

        if (key.equals(getString(R.string.pref_key_language_learn))) {
            pref.setSummary(new Locale(PreferenceHelper.getLanguageLearn()).getDisplayLanguage());
            LanguageHelper.checkLanguage(getActivity(), PreferenceHelper.getLanguageLearn());

            //reset vocabulary test result for new learning language
            PreferenceStore.setTestDate(new Date(0));
            PreferenceHelper.setVocabularyTestResult(0);

            // Reassigned because the test-result summary belongs to a different preference from
            // the one that changed.
            pref = findPreference(getString(R.string.pref_key_vocabulary_test));
            pref.setSummary(getString(R.string.pref_summary_vocabulary_test, PreferenceHelper.getVocabularyTestResult()));

            // The language filter is set to the new learning language.
            PreferenceStore.setLanguageFilter(PreferenceHelper.getLanguageLearn());
            PreferenceStore.setUserSettingsChanged(true);
        }

        if (key.equals(getString(R.string.pref_key_user_level))) {
            pref.setSummary(LanguageLevel.getDisplayName(getActivity(), PreferenceHelper.getUserLevel().getValue()));
            // Also sets the dictionary level filter, which DictsFragment reads when it loads
            // dictionaries.
            PreferenceStore.setFilterDictsLevel(PreferenceHelper.getUserLevel());
            PreferenceStore.setUserSettingsChanged(true);
        }

        if (key.equals(getString(R.string.pref_key_test_interval))) {
            pref.setSummary(getString(R.string.pref_summary_test_interval, PreferenceHelper.getTestInterval()));
            PreferenceStore.setUserSettingsChanged(true);
        }
    }
}
