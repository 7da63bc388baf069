/*
 * Shows a month calendar in an alert dialog, limited to a date range that the caller passes in the
 * arguments bundle. The dialog announces the picked day on the default EventBus and then closes.
 * Callers must put START_DATE_KEY and END_DATE_KEY as epoch-millisecond longs before showing it.
 * Subscribers get the day as a DateSelectedEvent wrapping a Calendar, so they need no reference to
 * the fragment.
 */
package com.ixdavex.mobilingua.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdavex.mobilingua.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

public class CalendarDialogFragment extends DialogFragment {

    /**
     * Argument keys read with getLong, so a missing key yields 0 and the bound falls to the epoch.
     */
    public static final String START_DATE_KEY = "StartDateKey";
    public static final String END_DATE_KEY = "EndDateKey";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_calendar, null);
        builder.setView(view);

        final MaterialCalendarView calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
        // Both bounds are staged on one state editor and applied together by commit.
        calendarView.state().edit().setMinimumDate(new Date(getArguments().getLong(START_DATE_KEY)))
                .setMaximumDate(new Date(getArguments().getLong(END_DATE_KEY))).commit();

        // The first tap both posts the event and dismisses the dialog, so each showing produces at
        // most one selection event.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                EventBus.getDefault().post(new DateSelectedEvent(date.getCalendar()));
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Payload posted to the EventBus that carries the chosen day as a Calendar.
     */
    public static class DateSelectedEvent {
        private Calendar date;

        public DateSelectedEvent(Calendar date) {
            this.date = date;
        }

        public Calendar getDate() {
            return date;
        }
    }

}
