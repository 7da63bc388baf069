/*
 * Keeps the preference's edited text as an int in storage; the dialog still works with strings,
 * which are converted on the way in and on the way out.
 */
package com.ixdavex.mobilingua.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * IntEditTextPreference
 *
 * Number entry that stores an int, for the settings PreferenceHelper reads with getInt.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default counts as 0. The stored int, or the parsed default when nothing is
        // stored, is turned back into text; a stored 15 gives "15".
        return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.valueOf(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            // Text that is not a whole number, such as "" or "12a", is not stored and false is
            // returned, so the old value stays.
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
