/*
 * Shows a 24-hour TimePicker in the preference dialog and stores the chosen time of day as text.
 * onSetInitialValue and onDialogClosed both pass the value to setTime, which keeps it in the
 * field, persists it and shows it as the summary. onBindDialogView reads the value back through
 * toDate to preset the picker, and it relies on onCreateDialogView having built that picker first.
 */
package com.ixdavex.mobilingua.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * TimePreference
 *
 * Preference that keeps a time of day as a "HH:mm" string, edited with a TimePicker.
 */
public class TimePreference extends DialogPreference {
    private static final String FORMAT = "HH:mm";

    private String time;
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Parses a "HH:mm" string; the date part is the epoch day, only hour and minute count.
     */
    public static Date toDate(String time) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            // Text that cannot be parsed gives the epoch instant instead of an exception.
            return new Date(0);
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        // Calendar uses the default time zone, which is also the zone the SimpleDateFormat parsed
        // in, so the hour and minute come back as written; "07:30" gives 7 and 30.
        calendar.setTime(toDate(time));
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Zero-padded to match FORMAT, so hour 7 and minute 5 become "07:05".
            String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
            // The change listener can refuse the value, and then nothing is stored or shown.
            if (callChangeListener(value)) {
                setTime(value);
            }
        }
    }

    public void setTime(String value) {
        time = value;
        persistString(value);
        setSummary(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is passed on unparsed and is later read by toDate, which expects
        // "HH:mm".
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When a stored value exists, the persisted string is used and the XML default is only the
        // fallback. Either way, setTime persists the value again.
        setTime(restorePersistedValue ? getPersistedString((String) defaultValue) : (String) defaultValue);
    }
}
