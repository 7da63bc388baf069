/*
 * Shows one preference fragment filling the content area, with an up button that closes the
 * screen. Subclasses choose the fragment through createFragment. The fragment defined here adds
 * the sync preferences after those its parent class sets up, and watches preference changes so
 * that edits to the scheduling keys re-arm the alarms.
 */
package com.ixdavex.mobilingua.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.fragments.AccountSettingsFragment;
import com.ixdavex.mobilingua.utils.AlarmService;

/**
 * Settings: the account preferences, then sync and notification preferences. A change of the
 * latter re-arms the alarms.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a first creation. After a configuration change the fragment manager restores the
        // fragment it already holds, and replacing it here would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, createFragment()).commit();
        }
    }

    /**
     * Hook for subclasses. TutorSettingsActivity returns its own fragment and keeps this screen's
     * up button and fragment placement.
     */
    protected PreferenceFragment createFragment() {
        return new SettingsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes rather than navigating to a parent, so the user returns to whichever screen
            // opened the settings.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends AccountSettingsFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate, so these preferences are appended after whatever the
            // parent class added.
            addPreferencesFromResource(R.xml.sync_preferences);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The parent handles every key first. Only the four sync and notification keys, the
            // two enable flags and the two times, call AlarmService.updateAlarms; any other key
            // leaves the alarms alone.
            super.onSharedPreferenceChanged(sharedPreferences, key);
            if (key.equals(getString(R.string.pref_key_sync_enabled)) || key.equals(getString(R.string.pref_key_sync_time))
                    || key.equals(getString(R.string.pref_key_scheduled_notification_enabled)) || key.equals(getString(R.string.pref_key_scheduled_time))) {
                AlarmService.updateAlarms(getActivity());
            }
        }
    }
}
