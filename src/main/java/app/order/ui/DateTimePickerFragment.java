/*
 * Lets the user choose when a new order should be served, using a day wheel, an hour wheel and a
 * 5-minute wheel. onCreateView computes the earliest allowed slot, sets the base date and minimum
 * time, and only then builds the day labels. Scroll listeners keep the choice in dayIndex,
 * selectedHour and selectedMinuteIndex, and on day 0 push the hour and minute wheels forward to
 * the earliest slot; updateSummary renders the result. Confirm turns the indices into a calendar
 * date for the CreateOrderPresenter found on the screen stack, while "now" sends zeros.
 * resetWheels runs last to select the earliest slot.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.util.ErrorReporter;
import common.log.Logger;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelScrollListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.AbstractWheelTextAdapter;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;

public class DateTimePickerFragment extends BaseFragment {

    public static DateTimePickerFragment newInstance() {
        return new DateTimePickerFragment();
    }

    TextView summaryView;

    AbstractWheel dateWheel;
    AbstractWheel hourWheel;
    AbstractWheel minuteWheel;

    /**
     * Date of the earliest slot, which is day index 0 on the date wheel.
     */
    int baseYear;
    int baseMonth;
    int baseDay;

    /**
     * dayIndex is the offset in days from the base date (0 to 31). selectedHour is both the hour
     * and its hourLabels index. selectedMinuteIndex runs 0 to 11, and times 5 gives the minute.
     */
    int dayIndex;
    int selectedHour;
    int selectedMinuteIndex;

    String[] dayLabels;
    /**
     * Index equals hour, so the hour wheel's current item and the hour can be used
     * interchangeably, as in setCurrentItem(minHour).
     */
    final String[] hourLabels = new String[] {"0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "19", "20", "21", "22", "23"};
    /**
     * Twelve entries in 5-minute steps; index 6 is 30.
     */
    final String[] minuteLabels = new String[] {"00", "05", "10", "15", "20", "25", "30"
            , "35", "40", "45", "50", "55"};

    /**
     * Time of the earliest slot on the base day; minMinute is always a multiple of 5 because of
     * the rounding in onCreateView.
     */
    int minHour;
    int minMinute;

    /**
     * Builds 32 labels: "today", "tomorrow", then 30 dates in dd.MM.yyyy ("tomorrow" and 31 dates
     * when the base date is already tomorrow). Label i names the base date plus i days, matching
     * the offset added on confirm.
     */
    private String[] buildDayLabels() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String[] dayLabels = new String[32];
        // When the earliest slot is already tomorrow, day 0 is tomorrow and day 1 a date.
        boolean afterMidnight = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != baseDay;
        // At 23:50 the earliest slot is 00:10 the next day, so the day differs from today's and
        // item 0 reads tomorrow.
        dayLabels[0] = getString(afterMidnight ? R.string.tomorrow : R.string.today);
        // Hour and minute are set, but the pattern prints only the date, so they do not change the
        // labels.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, baseYear);
        calendar.set(Calendar.MONTH, baseMonth);
        calendar.set(Calendar.DAY_OF_MONTH, baseDay);
        calendar.set(Calendar.HOUR_OF_DAY, minHour);
        calendar.set(Calendar.MINUTE, minMinute);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        dayLabels[1] = afterMidnight ? dateFormat.format(calendar.getTime()) : getString(R.string.tomorrow);
        // After this second add the calendar sits at base plus 2, and each loop pass labels base
        // plus i before moving on one day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 2; i < dayLabels.length; i++) {
            dayLabels[i] = dateFormat.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dayLabels;
    }

    /**
     * Sends 0 for all five values instead of a date, then lets the presenter resume.
     */
    private void onNowClicked(View v) {
        try {
            getOrderService().setTimeAndDate(0, 0, 0, 0, 0);
            getOrderService().onResume();
        } catch (Exception ex) { ErrorReporter.showError(getActivity(), ex); }
    }

    /**
     * Only year, month and day are read back after adding dayIndex days, so Calendar handles month
     * and year rollover. For example, day 30 of a 31-day month plus 3 days gives day 2 of the next
     * month. Hour and minute come from the fields directly, with minute index 6 sent as 30.
     */
    private void onConfirmClicked(View v) {
        try {
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, baseYear);
            calendar.set(Calendar.MONTH, baseMonth);
            calendar.set(Calendar.DAY_OF_MONTH, baseDay);
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinuteIndex);

            calendar.add(Calendar.DATE, dayIndex);
            // the minute wheel goes in steps of 5 minutes
            getOrderService().setTimeAndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinuteIndex * 5);
            getOrderService().onResume();
        } catch (Exception ex) { ErrorReporter.showError(getActivity(), ex); }
    }

    private CreateOrderPresenter orderService;
    /**
     * Found on the screen stack on first use and cached. A null result is not cached, so the
     * lookup is repeated until the order being created or edited is found.
     */
    CreateOrderPresenter getOrderService() {
        if(orderService == null) {orderService = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);}
        return orderService;
    }

    /**
     * Selects day 0 and the earliest slot; minMinute 30 gives minute index 6. It also informs the
     * presenter and refreshes the summary, and needs the wheels, labels and minimum time to be set
     * first.
     */
    private void resetWheels() {
        dayIndex = 0;
        dateWheel.setCurrentItem(0);
        selectedHour = minHour;
        hourWheel.setCurrentItem(selectedHour);
        selectedMinuteIndex = minMinute / 5;
        minuteWheel.setCurrentItem(selectedMinuteIndex);
        getOrderService().onPickerReset();
        updateSummary();
    }

    /**
     * Hours below 10 get a leading zero, so day 0 at hour 9 and index 6 reads as the day label,
     * the at-time word, then 09:30.
     */
    private void updateSummary() {
        String dayLabel = dayLabels[dayIndex];
        summaryView.setText(String.format("%s %s %s%s:%s", dayLabel, getString(R.string.at_time), selectedHour < 10 ? "0" : "", hourLabels[selectedHour], minuteLabels[selectedMinuteIndex]));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__datetime, container, false);

        summaryView = (TextView)view.findViewById(R.id.title);

        dateWheel = (AbstractWheel)view.findViewById(R.id.wvDate);
        hourWheel = (AbstractWheel)view.findViewById(R.id.wvHour);
        minuteWheel = (AbstractWheel)view.findViewById(R.id.wvMinute);
        // Today is the day of the earliest slot: now rounded up to 5 minutes, plus 20 minutes.
        Calendar earliest = Calendar.getInstance();
        // At 14:07, 7 % 5 is 2, (5 - 2) % 5 is 3, plus 20 gives 23 minutes and a slot at 14:30. At
        // 14:10 the rounding adds 0, giving 14:30 as well.
        earliest.add(Calendar.MINUTE, (5 - earliest.get(Calendar.MINUTE) % 5) % 5 + 20);
        baseYear = earliest.get(Calendar.YEAR);
        baseMonth = earliest.get(Calendar.MONTH);
        baseDay = earliest.get(Calendar.DAY_OF_MONTH);
        minHour = earliest.get(Calendar.HOUR_OF_DAY);
        minMinute = earliest.get(Calendar.MINUTE);
        dayLabels = buildDayLabels();

        AbstractWheelTextAdapter dateAdapter = new ArrayWheelAdapter<>(getActivity(), dayLabels);
        dateAdapter.setItemResource(R.layout.wheel_item);
        dateWheel.setViewAdapter(dateAdapter);

        // On returning to day 0 the hour is clamped before the minute, so the minute check sees
        // the corrected hour. With minHour 14 and minMinute 30, 13:10 becomes 14:10 and then
        // 14:30.
        dateWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                try {
                    int newItem = wheel.getCurrentItem();
                    if (newItem == 0) { // на сегодня нельзя выбрать время в прошлом
                        if (hourWheel.getCurrentItem() < minHour) {
                            selectedHour = minHour;
                            hourWheel.setCurrentItem(minHour);
                        }
                        if (hourWheel.getCurrentItem() == minHour && minuteWheel.getCurrentItem() < minMinute / 5) {
                            selectedMinuteIndex = minMinute / 5;
                            minuteWheel.setCurrentItem(selectedMinuteIndex);
                        }
                    }
                    dayIndex = newItem;
                    updateSummary();
                } catch(Exception ex) {
                    Logger.log(ex);
                }
            }
        });


        AbstractWheelTextAdapter hourAdapter = new ArrayWheelAdapter<>(getActivity(), hourLabels);
        hourAdapter.setItemResource(R.layout.wheel_item);
        hourWheel.setViewAdapter(hourAdapter);

        // The hour is read back from the wheel after any clamp, so selectedHour never ends below
        // minHour on day 0.
        hourWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                try {
                    int newItem = wheel.getCurrentItem();
                    if( dayIndex == 0 && newItem < minHour) {
                        selectedHour = minHour;
                        hourWheel.setCurrentItem(minHour);
                    }
                    if(dayIndex == 0 && hourWheel.getCurrentItem() == minHour && minuteWheel.getCurrentItem() < minMinute / 5) {
                        selectedMinuteIndex = minMinute / 5;
                        minuteWheel.setCurrentItem(selectedMinuteIndex);
                    }
                    selectedHour = hourWheel.getCurrentItem();
                    updateSummary();
                } catch(Exception ex) {
                    Logger.log(ex);
                }
            }
        });


        AbstractWheelTextAdapter minuteAdapter = new ArrayWheelAdapter<>(getActivity(), minuteLabels);
        minuteAdapter.setItemResource(R.layout.wheel_item);
        minuteWheel.setViewAdapter(minuteAdapter);

        // Compares with the stored selectedHour, then reads the index back from the wheel so a
        // clamped value is kept.
        minuteWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                try {
                    int minuteIndex = wheel.getCurrentItem();
                    if (dayIndex == 0 && selectedHour == minHour && minuteIndex < minMinute / 5) {
                        selectedMinuteIndex = minMinute / 5;
                        minuteWheel.setCurrentItem(selectedMinuteIndex);
                    }
                    selectedMinuteIndex = minuteWheel.getCurrentItem();
                    updateSummary();
                } catch(Exception ex) {
                    Logger.log(ex);
                }
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirmClicked(v);
            }
        });
        view.findViewById(R.id.now).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNowClicked(v);
            }
        });

        // Called after all adapters are attached because it moves the wheels and reads dayLabels
        // in updateSummary.
        resetWheels();
        return view;
    }
}
