/*
 * Order-preferences screen that lists the CreateOrderPresenter's options and lets the user choose
 * "as soon" or a date and time. onCreateView builds the rows from the presenter's option records,
 * skipping the "tariff" kind: a toggle row per OptionEntry and a list row per OptionGroup. A time
 * header, an "as soon" radio row and a date/time wheel row follow. Clicks go through
 * OptionsAdapter position mapping to onOptionClicked. There each row's onSelect decides whether
 * anything changed, and the two time rows are kept exclusive while the presenter's time is
 * updated. refreshOptions then aligns both time rows with what the presenter already holds.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.activeorder.CreateOrderPresenter;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import app.util.StringUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.options.OptionEntry;
import ru.calbeto.maximaclient.app.options.OptionGroup;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheelView;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelChangedListener;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelScrollListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.AbstractWheelTextAdapter;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;

public class OrderPreferencesFragment extends BaseFragment {

    /**
     * adapter, asSoonOption and dateOption are created in onCreateView; refreshOptions and
     * onOptionClicked assume that has happened.
     */
    OptionsAdapter adapter;
    RadioOption asSoonOption;
    DateTimeOption dateOption;
    /**
     * Cached by getOrderService on first successful lookup.
     */
    private CreateOrderPresenter orderService;

    public static final OrderPreferencesFragment newInstance() {
        return new OrderPreferencesFragment();
    }

    /**
     * Nothing is written here: time changes reach the presenter as they happen, and toggle rows
     * flip the presenter's own OptionEntry objects.
     */
    private void onNextClicked() {
        ScreenStack.getInstance().refreshScreen();
    }

    /**
     * onSelect returns true only on a real change, for example an unchecked radio becoming
     * checked. Re-clicking a checked time row returns false and does nothing. A list row hands its
     * group to the presenter and returns without redrawing; toggle rows fall through to the
     * redraw.
     */
    private void onOptionClicked(OptionItem option) {
        if (option.onSelect()) {
            if (asSoonOption == option) {
                dateOption.reset(false);
                dateOption.clearSavedTime();
                getOrderService().setTimeAndDate(0, 0, 0, 0, 0);
            } else if (dateOption == option) {
                asSoonOption.setChecked(false);
                // The saved time set here is replaced by saveSelection, which writes the wheels'
                // current values to the presenter and back into the row.
                dateOption.setSavedTime(getOrderService().getTimeArray());
                dateOption.saveSelection();
            } else if (option instanceof ListOption) {
                getOrderService().setSelectedTariffOption(((ListOption) option).option);
                return;
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Syncs both time rows with the presenter. Must run after asSoonOption and dateOption are
     * created in onCreateView.
     */
    private void refreshOptions() {
        if (getOrderService().isTimeSet()) {
            asSoonOption.setChecked(false);
            dateOption.reset(true);
            dateOption.setSavedTime(getOrderService().getTimeArray());
        } else {
            asSoonOption.setChecked(true);
            dateOption.reset(false);
            dateOption.clearSavedTime();
        }
        // Whichever branch ran, the row's saved time ends up equal to the presenter's time array,
        // or null when it has none.
        int[] t = getOrderService().getTimeArray();
        if (t == null) dateOption.clearSavedTime();
        else dateOption.setSavedTime(t);
    }

    /**
     * A null lookup result is not cached, so the next call searches the ScreenStack again.
     */
    CreateOrderPresenter getOrderService() {
        if (orderService == null) {
            orderService = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }
        return orderService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__create_order__preferences_selector, container, false);
        setupNavigation(v);

        ListView lvOptions = (ListView) v.findViewById(R.id.preferences);

        // Rows are appended in display order; the adapter shows them in vector order.
        adapter = new OptionsAdapter(inflater, new Vector<>());
        Vector<ItemRecord> options = getOrderService().getOptions();

        if (options != null)
            for (ItemRecord entry : options) {
                // Records of kind "tariff" are left out. Records that are neither OptionEntry nor
                // OptionGroup add no row.
                if (entry.getKind().equalsIgnoreCase("tariff")) {
                    continue;
                }
                if (entry instanceof OptionEntry) {
                    adapter.items.add(new ToggleOption((OptionEntry) entry));
                } else if (entry instanceof OptionGroup) {
                    adapter.items.add(new ListOption((OptionGroup) entry));
                }
            }
        // The time rows always come last. Their starting states (as-soon checked, date unchecked)
        // are corrected by refreshOptions below.
        adapter.items.add(new TextOption(getString(R.string.create_order__options__time_title), R.layout.list_item__single_line__text, R.id.text));
        adapter.items.add(asSoonOption = new RadioOption(getString(R.string.create_order__options__time__as_soon), true));
        adapter.items.add(dateOption = new DateTimeOption(false));
        lvOptions.setAdapter(adapter);
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItemAtPosition goes through OptionsAdapter.getItem, which counts only
                    // visible rows; failures are reported rather than crashing the list.
                    OptionItem option = (OptionItem) parent.getItemAtPosition(position);
                    onOptionClicked(option);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });
        setClickListener(v, R.id.btnNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        // Must follow the creation of asSoonOption and dateOption above.
        refreshOptions();
        return v;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Предпочтения";
    }

    /**
     * On this screen the navigation button pops back on the ScreenStack instead of notifying a
     * state change.
     */
    @Override
    protected void navigateMain() {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

    /**
     * month here is 1-based: setupWheels stores Calendar.MONTH + 1, and saveSelection subtracts 1
     * again.
     */
    class DateValue {
        public int year;
        public int month;
        public int day;

        public DateValue(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }


    /**
     * Positions count only rows whose isVisible() is true. viewTypeCount 5 covers the types 0 to 4
     * returned by the row classes, which ListView requires to be below getViewTypeCount().
     */
    class OptionsAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Vector<OptionItem> items;
        int viewTypeCount = 5;

        public OptionsAdapter(LayoutInflater inflater, Vector<OptionItem> items) {
            this.inflater = inflater;
            this.items = items;
        }


        private int countVisibleItems() {
            int cnt = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible())
                    cnt++;
            }
            return cnt;
        }

        @Override
        public int getCount() {
            return countVisibleItems();
        }

        /**
         * Walks the full vector and decrements position on each visible row. With rows [A visible,
         * B hidden, C visible], position 1 passes A, skips B and returns C. A position past the
         * last visible row gives null.
         */
        @Override
        public Object getItem(int position) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (position == 0) return items.elementAt(i);
                    position--;
                }
            }
            return null;
        }

        /**
         * Returns the index in items, hidden rows included, so in the getItem example position 1
         * gives id 2.
         */
        @Override
        public long getItemId(int position) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (position == 0) return i;
                    position--;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((OptionItem) getItem(position)).getViewType();
        }

        /**
         * ListView recycles convertView only among rows of the same view type, so a reused view
         * has the right layout and bindView must overwrite everything it shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionItem item = (OptionItem) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(item.getLayoutId(), parent, false);
            }
            item.bindView(convertView);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }
    }

    /**
     * Date and time wheel row. While it is checked (a set time, not "as soon"), its icon is full,
     * the price block shows and wheel changes are saved at once.
     */
    class DateTimeOption extends OptionItem {
        /**
         * year, month, day, hour and minute hold the earliest selectable slot, with month 0-based
         * from Calendar. hourIndex and minuteIndex are that slot's positions on the hour and
         * minute wheels.
         */
        int year, month, day,
                minute, hour, minuteIndex, hourIndex;
        Vector<DateValue> dateValues;
        Vector<String> dateLabels;
        /**
         * Set once the wheels are found and filled; bindView repeats that work when it sees a
         * different view.
         */
        boolean initialized = false;
        final Vector<String> hours = new Vector<String>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"));
        final Vector<String> minutes = new Vector<String>(Arrays.asList("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"));
        boolean checked;
        /**
         * Holds year, 1-based month, day, hour and minute. It is compared with DateValue in
         * bindView and rebuilt by saveSelection; null means it is reloaded from the presenter on
         * the next bind.
         */
        int[] selectedTime;
        private AbstractWheelView dateWheel;
        private AbstractWheelView hourWheel;
        private AbstractWheelView minuteWheel;

        public DateTimeOption(boolean checked) {
            super(R.layout.list_item__datetimeeditor);
            this.checked = checked;
        }

        private void setupWheels() {
            dateLabels = new Vector<String>();
            dateValues = new Vector<DateValue>();
            Calendar c = Calendar.getInstance();
            // The earliest selectable slot is now rounded up to a 5-minute mark plus 20 minutes. A
            // minute already on a multiple of 5 only gets the 20 minutes. Examples: 14:07 gives
            // m=2, +23, so 14:30; 14:10 gives 14:30.
            int m = c.get(Calendar.MINUTE) % 5;
            c.add(Calendar.MINUTE, (5 - m) % 5 + 20);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DATE);
            hour = c.get(Calendar.HOUR_OF_DAY);
            // hours lists 0 to 23 in order, so hourIndex equals hour. After the rounding above
            // minute is a multiple of 5, for example 30, which sits at index 6 in minutes.
            hourIndex = hours.indexOf("" + hour);
            minute = c.get(Calendar.MINUTE);
            minuteIndex = minutes.indexOf(StringUtils.formatTwoDigits(minute));

            // Starts from the earliest slot so the date list begins on that slot's date.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");

            // 32 dates starting at the earliest slot's date. The first two use the today and
            // tomorrow strings, the rest dd.MM.yyyy; when the earliest slot is already tomorrow,
            // only the first uses the tomorrow string. The month gets +1 because Calendar.MONTH is
            // 0-based.
            int s = Calendar.getInstance().get(Calendar.DATE) != day ? 1 : 0;
            for (int i = 0; i < 32; i++) {
                // Example: at 23:50 the slot becomes 00:10 the next day, so day differs from today
                // and s is 1. The first label is then the tomorrow string and the second already a
                // formatted date.
                dateLabels.add(i + s == 0 ? getString(R.string.today) : i + s == 1 ? getString(R.string.tomorrow) : f.format(calendar.getTime()));
                dateValues.add(new DateValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)));
                calendar.add(Calendar.DATE, 1);
            }
            AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<>(getActivity(), dateLabels);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            dateWheel.setViewAdapter(adapter);

            adapter = new ArrayWheelAdapter<>(getActivity(), hours);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            hourWheel.setViewAdapter(adapter);

            adapter = new ArrayWheelAdapter<>(getActivity(), minutes);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            minuteWheel.setViewAdapter(adapter);

            // The wheels start at the earliest slot; bindView may move them to a saved time.
            dateWheel.setCurrentItem(0);
            hourWheel.setCurrentItem(hourIndex);
            minuteWheel.setCurrentItem(minuteIndex);

            // on "today" the time must not go earlier than the first allowed slot
            dateWheel.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    try {
                        // Example: the earliest slot is 14:30 and the wheels show 10:00 on another
                        // date. Moving back to date 0 puts both wheels at 14:30. At 14:15 only the
                        // minute wheel moves to 30.
                        if (newValue == 0) {
                            if (hourWheel.getCurrentItem() < hourIndex) {
                                hourWheel.setCurrentItem(hourIndex);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                            if (hourWheel.getCurrentItem() == hourIndex && minuteWheel.getCurrentItem() < minuteIndex)
                                minuteWheel.setCurrentItem(minuteIndex);
                        }
                        // Saves only while the row is checked, so turning an unchecked row's wheels
                        // changes nothing in the presenter.
                        saveIfChecked();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            // The same lower bound is applied once an hour scroll stops, but only while the first
            // date is selected.
            hourWheel.addScrollingListener(new OnWheelScrollListener() {
                public void onScrollingStarted(AbstractWheel wheel) {

                }

                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int n = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0 && n < hourIndex) {
                            hourWheel.setCurrentItem(hour);
                            minuteWheel.setCurrentItem(minuteIndex);
                        }
                        if (dateWheel.getCurrentItem() == 0 && hourWheel.getCurrentItem() == hourIndex && minuteWheel.getCurrentItem() < minuteIndex) {
                            minuteWheel.setCurrentItem(minuteIndex);
                        }
                        saveIfChecked();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                }
            });
            // At the earliest hour on the first date, the minute is pushed up to minuteIndex.
            minuteWheel.addScrollingListener(new OnWheelScrollListener() {
                public void onScrollingStarted(AbstractWheel wheel) {

                }

                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int n = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0 && hourWheel.getCurrentItem() == hourIndex && n < minuteIndex) {
                            minuteWheel.setCurrentItem(minuteIndex);
                        }
                        saveIfChecked();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        }

        /**
         * All wheel listeners and bindView go through this, so an unchecked row never changes the
         * presenter's time.
         */
        private final void saveIfChecked() {
            if (!checked) return;
            saveSelection();
        }

        @Override
        public void bindView(View v) {
            super.bindView(v);
            // Wheels are looked up and filled on the first bind of each view. Later binds of the
            // same view reuse those references.
            if (!initialized || dateWheel != v.findViewById(R.id.wvDate)) {
                dateWheel = (AbstractWheelView) v.findViewById(R.id.wvDate);
                hourWheel = (AbstractWheelView) v.findViewById(R.id.wvHour);
                minuteWheel = (AbstractWheelView) v.findViewById(R.id.wvMinute);
                setupWheels();
                initialized = true;
            }

            // The saved time comes from the presenter only when none is held. A date outside the
            // 32 listed ones leaves the date wheel where it was.
            if (selectedTime == null) selectedTime = getOrderService().getTimeArray();
            if (selectedTime != null) {
                int y = selectedTime[0], m = selectedTime[1], d = selectedTime[2], h = selectedTime[3], mi = selectedTime[4];
                for (int i = 0; i < dateValues.size(); i++) {
                    DateValue dv = dateValues.elementAt(i);
                    if (dv.year == y && dv.month == m && dv.day == d) {
                        dateWheel.setCurrentItem(i);
                        break;
                    }
                }
                hourWheel.setCurrentItem(hours.indexOf("" + h));
                minuteWheel.setCurrentItem(minutes.indexOf(StringUtils.formatTwoDigits(mi)));
                selectedTime = new int[]{y, m, d, h, mi};
                // Re-sends the displayed time to the presenter while checked, keeping both in step
                // after every bind.
                saveIfChecked();
            } else {
                dateWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(hourIndex);
                minuteWheel.setCurrentItem(minuteIndex);
            }
            ImageView imgCheck = (ImageView) v.findViewById(R.id.icon);
            // The icon and price block follow checked.
            imgCheck.setImageDrawable(getResources().getDrawable(checked ? R.drawable.optionfull : R.drawable.optionempty));
            View price = v.findViewById(R.id.price_container);
            price.setVisibility(!checked ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public boolean onSelect() {
            if (!checked) {
                checked = true;
                return true;
            }
            return super.onSelect();
        }

        /**
         * Dropping the saved time makes the next bind reload it from the presenter or fall back to
         * the earliest slot.
         */
        public void reset(boolean checked) {
            this.checked = checked;
            selectedTime = null;
        }

        public void setSavedTime(int[] savedTime) {
            selectedTime = savedTime;
        }

        public void clearSavedTime() {
            selectedTime = null;
        }

        /**
         * Needs bindView to have run, since it reads the wheels. The presenter gets a 0-based
         * month (DateValue month 3 is passed as 2), while selectedTime keeps the 1-based value.
         */
        public void saveSelection() {
            int n = dateWheel.getCurrentItem();
            DateValue v = dateValues.elementAt(n);
            int hour = Integer.parseInt(hours.elementAt(hourWheel.getCurrentItem())), min = Integer.parseInt(minutes.elementAt(minuteWheel.getCurrentItem()));
            getOrderService().setTimeAndDate(v.year, v.month - 1, v.day, hour, min);
            selectedTime = new int[]{v.year, v.month, v.day, hour, min};
        }
    }


    /**
     * Shows an OptionEntry's selection as an on/off icon; onSelect flips it on the entry itself
     * and returns true so the list redraws.
     */
    class ToggleOption extends TextOption {
        OptionEntry entry;

        public ToggleOption(OptionEntry entry) {
            super(entry.getName(), R.layout.list_item__check_button, R.id.text);
            this.entry = entry;
        }

        @Override
        public void bindView(View v) {
            super.bindView(v);
            ImageView imgCheck = (ImageView) v.findViewById(R.id.icon);
            imgCheck.setImageDrawable(getResources().getDrawable(entry.isSelected() ? R.drawable.turnon : R.drawable.turnoff));
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean onSelect() {
            entry.setSelected(!entry.isSelected());
            return true;
        }
    }

    /**
     * Shows an OptionGroup's name and its selected text. A click makes onOptionClicked pass the
     * group to setSelectedTariffOption without redrawing the list.
     */
    class ListOption extends TextOption {
        OptionGroup option;

        public ListOption(OptionGroup entry) {
            super(entry.getName(), R.layout.list_item__list, R.id.text);
            this.option = entry;
        }

        @Override
        public void bindView(View v) {
            super.bindView(v);
            ((TextView) v.findViewById(R.id.selectedItem)).setText(option.getSelectedText());
        }

        @Override
        public int getViewType() {
            return 4;
        }

        @Override
        public boolean onSelect() {
            return true;
        }
    }

    /**
     * Radio-style row used for "as soon"; onOptionClicked unchecks it when the date row is chosen.
     */
    class RadioOption extends TextOption {
        boolean checked;

        public RadioOption(String title, boolean checked) {
            super(title, R.layout.list_item__radio_button, R.id.text);
            this.checked = checked;
        }

        @Override
        public void bindView(View v) {
            super.bindView(v);
            ImageView imgCheck = (ImageView) v.findViewById(R.id.icon);
            imgCheck.setImageDrawable(getResources().getDrawable(checked ? R.drawable.optionfull : R.drawable.optionempty));
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public boolean onSelect() {
            if (!checked) {
                checked = true;
                return true;
            }
            return super.onSelect();
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Plain titled row, used as the time header. The layout passed in must contain the titleId
     * view.
     */
    class TextOption extends OptionItem {
        String title;
        int titleId;

        public TextOption(String title, int layoutId, int titleId) {
            super(layoutId);
            this.title = title;
            this.titleId = titleId;
        }

        @Override
        public void bindView(View v) {
            super.bindView(v);
            ((TextView) v.findViewById(titleId)).setText(title);
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

    /**
     * Base row: the layout to inflate, a visibility flag that starts true, a view type and a click
     * response. onSelect returning false means the click changes nothing.
     */
    class OptionItem {
        int layoutId;
        boolean visible;

        public OptionItem(int layoutId) {
            this.layoutId = layoutId;
            this.visible = true;
        }

        public void bindView(View v) {
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getViewType() {
            return 0;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean onSelect() {
            return false;
        }
    }

}
