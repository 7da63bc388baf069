/*
 * Reuses SettingsActivity's up button and its first-creation check, and swaps only the fragment.
 * The tutor fragment is a plain PreferenceFragment, so it brings no account preferences and no
 * alarm re-arming.
 */
package com.ixdavex.mobilingua.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ixdavex.mobilingua.R;

/**
 * Tutor settings: speech, examples, microphone and delays that the training reads.
 */
public class TutorSettingsActivity extends SettingsActivity {

    @Override
    protected PreferenceFragment createFragment() {
        return new TutorSettingsFragment();
    }

    public static class TutorSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.tutor_preferences);
        }
    }
}
