/*
 * Completes the two-step pick started by DateSetListener. It writes the chosen hour and minute
 * into that listener's calendar, which already holds the picked date, and passes that same
 * Calendar to its DateSelectedListener.
 */
package app.order.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final DateSetListener dateSetListener;

    TimeSetListener(DateSetListener dateListener) {
        this.dateSetListener = dateListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        dateSetListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
        dateSetListener.calendar.set(Calendar.MINUTE, minute);

        dateSetListener.listener.onDateSelected(dateSetListener.calendar);
    }
}
