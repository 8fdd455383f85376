/*
 * Chains the date dialog to a time dialog. Once a day is picked, it writes year, month and day
 * into calendar and opens a 24-hour time dialog preset from timeCalendar's hour and minute.
 * TimeSetListener then finishes the Calendar and calls listener.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final CorporateReportFragment fragment;
    final Calendar calendar;
    final CorporateReportFragment.DateSelectedListener listener;
    final Calendar timeCalendar;

    DateSetListener(CorporateReportFragment fragment, Calendar calendar, CorporateReportFragment.DateSelectedListener listener, Calendar timeCalendar) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.listener = listener;
        this.timeCalendar = timeCalendar;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Setting three fields keeps the old hour and minute until TimeSetListener replaces them.
        // If the time dialog is dismissed, listener is not called, but the date fields stay
        // changed.
        calendar.set(year, month, day);

        (new TimePickerDialog(
                fragment.getContext(),
                new TimeSetListener(this),
                timeCalendar.get(Calendar.HOUR_OF_DAY),
                timeCalendar.get(Calendar.MINUTE),
                true)).show();
    }
}
