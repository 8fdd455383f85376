/*
 * Shows a list where the user chooses when the order should run and toggles the extra options the
 * presenter offers. The time can be "as soon as possible" or a date and time set on three wheels.
 * Each row is an Option subclass that supplies a view type, a layout, a bind step and a click
 * handler. OptionsAdapter maps list positions to visible options and inflates or reuses rows by
 * type. Clicks go through onOptionClicked, which keeps the "as soon" row and the date/time row
 * mutually exclusive, writes the choice to the CreateOrderPresenter found on the screen stack,
 * redraws the list and resets pricing. The date/time row caches its values in savedValues and
 * reloads them from the presenter when that cache is empty.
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

import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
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
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.AbstractWheelTextAdapter;

public class TimeAndOptionsFragment extends BaseFragment {
    /**
     * Cached after the first successful lookup in getOrderService.
     */
    private CreateOrderPresenter orderService;
    OptionsAdapter optionsAdapter;
    /**
     * Kept as fields so onOptionClicked and updateOptionStates can switch these two rows against
     * each other. Both are assigned while the option vector is built in onCreateView.
     */
    RadioOption asSoonOption;
    DateTimeOption timeOption;

    /**
     * Base row: visible by default, with its layout fixed at construction. onClick returns whether
     * the row's state changed, which decides whether onOptionClicked acts at all.
     */
    class Option {
        int layoutId;
        boolean visible;

        public Option(int layoutId) {
            this.layoutId = layoutId;
            visible = true;
        }

        public int getType() {
            return 0;
        }

        public boolean isVisible() {
            return visible;
        }

        public void bindView(View view) {
        }

        public boolean onClick() {
            return false;
        }

        public int getLayoutId() {
            return layoutId;
        }
    }

    /**
     * Row for one OptionEntry from the presenter. It shows the entry's name and an on/off icon
     * that mirrors the entry's selected flag.
     */
    class CheckOption extends TextOption {
        OptionEntry checkItem;

        public CheckOption(OptionEntry item) {
            super(item.getName(),
                    R.layout.list_item__check_button,
                    R.id.text);
            checkItem = item;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (checkItem.isSelected())
                icon.setImageDrawable(getResources().getDrawable(R.drawable.turnon));
            else
                icon.setImageDrawable(getResources().getDrawable(R.drawable.turnoff));
        }

        @Override
        public int getType() {
            // Type 1. Each row kind returns its own number, so ListView hands back only views
            // inflated from that kind's layout.
            return 1;
        }

        @Override
        public boolean onClick() {
            // Toggles the flag on the shared entry itself, so the change is visible to anyone
            // holding that entry.
            checkItem.setSelected(!checkItem.isSelected());
            // Always reports a change, so each tap redraws the list and resets pricing.
            return true;
        }
    }

    /**
     * Row with a radio icon. Its selected state lives in this object, not in the presenter.
     */
    class RadioOption extends TextOption {
        boolean selected;

        public RadioOption(String text, boolean initialState) {
            super(text, R.layout.list_item__radio_button, R.id.text);
            // Only the "as soon" row is built from this class, and it starts selected.
            selected = initialState;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (selected)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.optionfull));
            else
                icon.setImageDrawable(getResources().getDrawable(R.drawable.optionempty));
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public boolean onClick() {
            // A radio option only turns itself on. Turning it off is done by onOptionClicked when
            // the time option is chosen.
            if (!selected) {
                selected = true;
                return true;
            }
            // Already selected: Option.onClick returns false, so the tap changes nothing.
            return super.onClick();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * One date-wheel row as plain year, month and day, kept parallel to dateLabels by index.
     */
    class DateValue {
        public int year;
        public int month;
        public int day;

        public DateValue(int year, int month, int day) {
            super();
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    /**
     * Row with three wheels (date, hour, minute), a radio icon and a price block. initWheels
     * stores the earliest allowed moment and its wheel rows, which the wheel listeners clamp
     * against. savedValues holds the last chosen {year, month, day, hour, minute}.
     */
    class DateTimeOption extends Option {
        private AbstractWheelView dateWheel;
        private AbstractWheelView hourWheel;
        private AbstractWheelView minuteWheel;

        /**
         * Parallel vectors: row i of the date wheel shows dateLabels[i] and stands for
         * dateValues[i].
         */
        Vector<String> dateLabels;
        Vector<DateValue> dateValues;

        /**
         * Earliest allowed moment as computed in initWheels. month here comes straight from
         * Calendar, so it is 0-based.
         */
        int year;
        int month;
        int day;
        int hour;
        int minute;
        /**
         * Wheel rows of the earliest hour and minute, used by the listeners to push today's
         * selection forward.
         */
        int hourIndex;
        int minuteIndex;

        /**
         * Cache of the chosen time, or null. bindView restores the wheels from it, and
         * saveSelection overwrites it.
         */
        int[] savedValues;
        /**
         * Whether this row is the chosen time mode. Only then do wheel moves write to the
         * presenter.
         */
        boolean checked;
        boolean initialized = false;

        final Vector<String> hours = new Vector<>(Arrays.asList("0", "1", "2", "3", "4",
                "5", "6", "7", "8", "9", "10", "11",
                "12", "13", "14", "15", "16", "17", "18", "19", "20",
                "21", "22", "23"));
        /**
         * Twelve rows in 5-minute steps. initWheels rounds the earliest time so that its minute is
         * always among them.
         */
        final Vector<String> minutes = new Vector<>(Arrays.asList("00", "05", "10", "15", "20",
                "25", "30", "35", "40", "45", "50", "55"));

        public DateTimeOption(boolean checked) {
            super(R.layout.list_item__datetimeeditor);
            this.checked = checked;
        }

        private void initWheels() {
            dateLabels = new Vector<>();
            dateValues = new Vector<>();

            // Starts from the device's current date and time.
            Calendar today = Calendar.getInstance();

            // the minute is rounded up to a multiple of 5, plus 20 minutes
            int tMinutes = today.get(Calendar.MINUTE);
            // Worked example: at 14:07 rem is 2, so 23 minutes are added and the earliest time
            // becomes 14:30; at 14:10 it becomes 14:30 too. Calendar.add carries over, so 23:58
            // becomes 00:20 of the next day. That is why year, month and day are read only after
            // this step.
            int rem = tMinutes % 5;
            today.add(Calendar.MINUTE, (5 - rem) % 5 + 20);

            year = today.get(Calendar.YEAR);
            month = today.get(Calendar.MONTH);
            day = today.get(Calendar.DAY_OF_MONTH);

            hour = today.get(Calendar.HOUR_OF_DAY);
            // The hours list holds "0" to "23" in order, so an hour's index equals its value. This
            // is why setCurrentItem(hour) and setCurrentItem(hourIndex) pick the same row.
            hourIndex = hours.indexOf(hour + "");

            minute = today.get(Calendar.MINUTE);
            // The minute is looked up by the label formatTwoDigits produces, which has to match
            // the two-digit strings in minutes.
            minuteIndex = minutes.indexOf(StringUtils.formatTwoDigits(minute));

            // A second calendar walks forward one day per row from the earliest date. Its hour and
            // minute are set so that the first row matches the earliest moment.
            Calendar wDate = new GregorianCalendar();
            wDate.set(Calendar.YEAR, year);
            wDate.set(Calendar.MONTH, month);
            wDate.set(Calendar.DAY_OF_MONTH, day);
            wDate.set(Calendar.HOUR_OF_DAY, hour);
            wDate.set(Calendar.MINUTE, minute);

            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

            // 32 rows: "today", "tomorrow", then 30 dates formatted as dd.MM.yyyy. They start from
            // the rounded date, not the raw current date; when that is already tomorrow, the first
            // row is "tomorrow" and the second a date.
            int shift = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != day ? 1 : 0;
            // Example: at 23:50 the rounded time is 00:10 of the next day, so shift is 1. Row 0
            // reads "tomorrow", row 1 is a formatted date, and no row reads "today".
            for (int i = 0; i < 32; i++) {
                String label;

                switch (i + shift) {
                    case 0:
                        label = getString(R.string.today);
                        break;
                    case 1:
                        label = getString(R.string.tomorrow);
                        break;
                    default:
                        label = df.format(wDate.getTime());
                }

                dateLabels.add(label);
                // Months are stored 1-based here. bindView compares savedValues against these
                // fields directly, so any array passed to setSavedValues must also use 1-based
                // months.
                dateValues.add(new DateValue(wDate.get(Calendar.YEAR),
                        wDate.get(Calendar.MONTH) + 1, wDate.get(Calendar.DAY_OF_MONTH)));

                wDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            // All three wheels use the same item layout and text id; only the label list differs.
            AbstractWheelTextAdapter wAdapter = new ArrayWheelAdapter<>(
                    TimeAndOptionsFragment.this.getActivity(), dateLabels);
            wAdapter.setItemResource(R.layout.wheel_item);
            wAdapter.setItemTextResource(R.id.text);
            dateWheel.setViewAdapter(wAdapter);

            AbstractWheelTextAdapter hAdapter = new ArrayWheelAdapter<>(
                    TimeAndOptionsFragment.this.getActivity(), hours);
            hAdapter.setItemResource(R.layout.wheel_item);
            hAdapter.setItemTextResource(R.id.text);
            hourWheel.setViewAdapter(hAdapter);

            AbstractWheelTextAdapter mAdapter = new ArrayWheelAdapter<>(
                    TimeAndOptionsFragment.this.getActivity(), minutes);
            mAdapter.setItemResource(R.layout.wheel_item);
            mAdapter.setItemTextResource(R.id.text);
            minuteWheel.setViewAdapter(mAdapter);

            // The wheels start at the earliest allowed moment on the first row; bindView may move
            // them afterwards.
            dateWheel.setCurrentItem(0);
            hourWheel.setCurrentItem(hourIndex);
            minuteWheel.setCurrentItem(minuteIndex);

            // The date wheel reacts to every change, while the hour and minute wheels below check
            // only when a scroll ends.
            dateWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    try {
                        // When today is chosen, any hour/minute before the earliest allowed time
                        // moves forward to it. The minute is only clamped when the hour equals the
                        // earliest hour, because later hours allow any minute.
                        if (newValue == 0) {
                            // Row 0 is always the earliest allowed date, whether it is labelled
                            // today or tomorrow, so this clamp holds in both cases.
                            int hIndexCurrent = hourWheel.getCurrentItem();
                            if (hIndexCurrent < hourIndex) {
                                hourWheel.setCurrentItem(hourIndex);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }

                            if ((hourWheel.getCurrentItem() == hourIndex) &&
                                    (minuteWheel.getCurrentItem() < minuteIndex))
                                minuteWheel.setCurrentItem(minuteIndex);
                        }
                        // Runs for every date change, not only for row 0.
                        notifyChanged();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });

            hourWheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }

                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int currentItem = wheel.getCurrentItem();
                        // Same clamp as in the date listener, applied when the hour wheel stops.
                        // On row 0 an earlier hour jumps to the earliest hour and minute.
                        if ((dateWheel.getCurrentItem() == 0) && (currentItem < hourIndex)) {
                            hourWheel.setCurrentItem(hour);
                            minuteWheel.setCurrentItem(minuteIndex);
                        }
                        if ((dateWheel.getCurrentItem() == 0) &&
                                (hourWheel.getCurrentItem() == hourIndex) &&
                                (minuteWheel.getCurrentItem() < minuteIndex))
                            minuteWheel.setCurrentItem(minuteIndex);
                        notifyChanged();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });

            minuteWheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }

                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        // Example: with the earliest time 14:30 on row 0, stopping the minute
                        // wheel at 14:15 moves it to 30. At 15:15 it stays.
                        int currentItem = wheel.getCurrentItem();
                        if ((dateWheel.getCurrentItem() == 0) &&
                                (hourWheel.getCurrentItem() == hourIndex) &&
                                (currentItem < minuteIndex))

                            minuteWheel.setCurrentItem(minuteIndex);
                        notifyChanged();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
        }

        /**
         * Wheel moves reach the presenter only while the time option is checked. Otherwise
         * scrolling changes nothing in the order.
         */
        private final void notifyChanged() {
            if (!checked)
                return;
            saveSelection();
        }

        @Override
        public int getType() {
            // Type 3 keeps recycled wheel rows from being handed to any other row kind.
            return 3;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            // The wheel references and the date lists come from the view bound; a later bind of the
            // same view reuses them, while a fresh view gets its own wheels looked up and filled.
            if (!initialized || dateWheel != view.findViewById(R.id.wvDate)) {
                dateWheel = (AbstractWheelView) view.findViewById(R.id.wvDate);
                hourWheel = (AbstractWheelView) view.findViewById(R.id.wvHour);
                minuteWheel = (AbstractWheelView) view.findViewById(R.id.wvMinute);
                initWheels();
                initialized = true;
            }

            // Fall back to the presenter's array when nothing is cached; this may still be null.
            // If the saved date is not among the 32 rows, the date wheel keeps its current item.
            if (savedValues == null) savedValues = getOrderService().getTimeArray();
            if (savedValues != null) {
                int savedYear = savedValues[0];
                int savedMonth = savedValues[1];
                int savedDay = savedValues[2];
                int savedHour = savedValues[3];
                int savedMinute = savedValues[4];
                for (int i = 0; i < dateValues.size(); i++) {
                    DateValue dv = dateValues.elementAt(i);
                    if ((dv.year == savedYear) && (dv.month == savedMonth) && (dv.day == savedDay)) {
                        dateWheel.setCurrentItem(i);
                        break;
                    }
                }
                // Hour and minute are restored even when the saved date was not found among the
                // rows.
                hourWheel.setCurrentItem(hours.indexOf(savedHour + ""));
                minuteWheel.setCurrentItem(minutes.indexOf(StringUtils.formatTwoDigits(savedMinute)));

                // A new five-element array, so the cache no longer shares the array that was
                // passed in or returned by the presenter.
                savedValues = new int[]{savedYear, savedMonth, savedDay, savedHour, savedMinute};
                // When checked, this writes the restored selection back to the presenter through
                // saveSelection.
                notifyChanged();
            } else {
                // No stored time: the wheels go back to the earliest allowed moment.
                dateWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(hourIndex);
                minuteWheel.setCurrentItem(minuteIndex);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageDrawable(getResources().getDrawable(checked ? R.drawable.optionfull :
                    R.drawable.optionempty));

            // The price block is shown only while this option is checked.
            view.findViewById(R.id.price_container).setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onClick() {
            // Like the radio option, clicking only checks it. "As soon" unchecks it through
            // setChecked(false).
            if (!checked) {
                checked = true;
                return true;
            }
            // Already checked: returns false and the tap changes nothing.
            return super.onClick();
        }

        /**
         * Clearing the cache makes the next bind reload the values from the presenter.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
            this.savedValues = null;
        }

        /**
         * Stores the array as given; the next bindView copies it into a fresh array.
         */
        public void setSavedValues(int[] values) {
            this.savedValues = values;
        }

        public void clearSavedValues() {
            this.savedValues = null;
        }

        public void saveSelection() {
            // Only valid after the first bindView, since dateValues and the wheels are created
            // there.
            DateValue dateValue = dateValues.elementAt(dateWheel.getCurrentItem());
            // Labels are parsed back into numbers, so row "05" gives 5.
            int hvalue = Integer.parseInt(hours.elementAt(hourWheel.getCurrentItem()));
            int mvalue = Integer.parseInt(minutes.elementAt(minuteWheel.getCurrentItem()));
            // date values hold 1-based months, the presenter takes 0-based ones
            getOrderService().setTimeAndDate(dateValue.year, dateValue.month - 1, dateValue.day,
                    hvalue, mvalue);
            // The cache keeps the 1-based month so that a later bindView finds the matching
            // dateValues row.
            savedValues = new int[]{dateValue.year, dateValue.month, dateValue.day, hvalue, mvalue};
        }
    }

    /**
     * Row that shows a fixed string in the view with id textId. It is used directly for the title
     * row and as the base of the check, radio and list rows.
     */
    class TextOption extends Option {
        String text;
        int textId;

        public TextOption(String text, int layoutId, int textId) {
            super(layoutId);
            this.text = text;
            this.textId = textId;
        }

        @Override
        public int getType() {
            // Type 0, shared with Option; the title row is the only plain TextOption in the list.
            return 0;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            TextView tv = (TextView) view.findViewById(textId);
            tv.setText(text);
        }
    }

    /**
     * Row for an OptionGroup. It shows the group's name and, in a second view, the group's
     * currently selected text.
     */
    class ListOption extends TextOption {
        OptionGroup listItem;

        public ListOption(OptionGroup listItem) {
            super(listItem.getName(), R.layout.list_item__list, R.id.text);
            this.listItem = listItem;
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            TextView tv = (TextView) view.findViewById(R.id.selectedItem);
            tv.setText(listItem.getSelectedText());
        }

        @Override
        public boolean onClick() {
            // Always true, so every tap reaches the list-row branch of onOptionClicked.
            return true;
        }
    }

    class OptionsAdapter extends BaseAdapter {
        /**
         * Must cover every value returned by getType (0 to 4). ListView requires each view type to
         * lie in [0, getViewTypeCount()). A new option type needs this raised.
         */
        int viewTypeCount = 5;
        LayoutInflater inflater;
        Vector<Option> options;

        /**
         * Keeps the given vector itself; onCreateView appends the presenter's options to it after
         * construction.
         */
        public OptionsAdapter(LayoutInflater inflater, Vector<Option> options) {
            this.inflater = inflater;
            this.options = options;
        }

        /**
         * Counted again on every getCount call, so a change in visibility takes effect at the next
         * redraw.
         */
        private int countVisibleOptions() {
            int count = 0;

            for (int i = 0; i < options.size(); i++) {
                Option o = options.elementAt(i);
                if (o.isVisible())
                    count++;
            }
            return count;
        }

        @Override
        public int getCount() {
            return countVisibleOptions();
        }

        /**
         * A list position counts only visible options, so hidden ones are skipped. Returns null
         * when the position is past the last visible option.
         */
        @Override
        public Object getItem(int position) {
            int count = 0;
            // Example: with rows A, hidden B, C, position 0 returns A and position 1 returns C.
            for (int i = 0; i < options.size(); i++) {
                Option o = options.elementAt(i);
                if (o.isVisible()) {
                    if (count == position)
                        return o;
                    else
                        count++;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the option's index in the full list, hidden ones included. It is 0 when
            // the position is out of range.
            int count = 0;
            // In the same A, hidden B, C case, position 1 gives id 2, the index of C in the full
            // vector.
            for (int i = 0; i < options.size(); i++) {
                Option o = options.elementAt(i);
                if (o.isVisible()) {
                    if (count == position)
                        return i;
                    else
                        count++;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((Option) getItem(position)).getType();
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Option o = (Option) getItem(position);
            View layout = convertView;
            // ListView recycles views only within the same view type, so a reused view has the
            // layout this option type expects.
            if (layout == null) {
                int lid = o.getLayoutId();
                layout = inflater.inflate(lid, parent, false);
            }
            // Binding runs on every getView, whether the view is fresh or reused, so each row is
            // fully reset from its option's state.
            o.bindView(layout);
            return layout;
        }
    }

    /**
     * The presenter is looked up lazily on the screen stack and cached. The result may be null if
     * it is not found there.
     */
    CreateOrderPresenter getOrderService() {
        if (orderService == null)
            orderService = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        return orderService;
    }

    private void onOptionClicked(Option o) {
        // onClick returns true only when the option's state changed. Clicking an already selected
        // radio or time option therefore does nothing here.
        if (o.onClick()) {
            // Choosing "as soon" unchecks the time option and drops its cache. It also sends
            // all-zero time fields to the presenter.
            if (asSoonOption == o) {
                timeOption.setChecked(false);
                timeOption.clearSavedValues();
                getOrderService().setTimeAndDate(0, 0, 0, 0, 0);
            } else if (timeOption == o) {
                asSoonOption.setSelected(false);
                // Load the presenter's stored time before saveSelection, which replaces the cache
                // with the current wheel positions.
                int[] values = getOrderService().getTimeArray();
                timeOption.setSavedValues(values);
                // Writes the time the wheels currently show to the presenter, so checking this row
                // without moving a wheel still sets a time.
                timeOption.saveSelection();
            } else if ((o instanceof ListOption)) {
                OptionGroup item = ((ListOption) o).listItem;
                getOrderService().setSelectedTariffOption(item);
                // List rows skip the redraw and the pricing reset below.
                return;
            }
            // Redraws every row so the radio icons, price block and check icons follow the new
            // state.
            optionsAdapter.notifyDataSetChanged();
            // The field is set here because onCreateView resolved the presenter before the click
            // listener was attached.
            orderService.resetPricing();
        }
    }

    public static TimeAndOptionsFragment newInstance() {
        return new TimeAndOptionsFragment();
    }

    /**
     * A time set on the presenter checks the date/time row; no time selects "as soon".
     */
    private void updateOptionStates() {
        if (getOrderService().isTimeSet()) {
            asSoonOption.setSelected(false);
            timeOption.setChecked(true);
            // setChecked(true) has just cleared the cache, so it is filled again from the
            // presenter here.
            timeOption.setSavedValues(getOrderService().getTimeArray());
        } else {
            asSoonOption.setSelected(true);
            timeOption.setChecked(false);
            timeOption.clearSavedValues();
        }

        // Whatever isTimeSet returned, the cache ends up equal to the presenter's time array. The
        // wheels thus show the stored time even when "as soon" is selected.
        int[] dt = getOrderService().getTimeArray();
        if (dt == null)
            timeOption.clearSavedValues();
        else
            timeOption.setSavedValues(dt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__options_new, container,
                false);

        setupNavigation(view);

        final ListView lvOptionsList = (ListView) view.findViewById(R.id.extraOptions);

        // Order matters: title, "as soon", date/time, then the presenter's options. Item ids are
        // indexes into this list.
        optionsAdapter = new OptionsAdapter(inflater, new Vector<Option>() {
            {
                add(new TextOption(getString(R.string.create_order__options__time_title),
                        R.layout.list_item__single_line__text, R.id.text));
                add(asSoonOption = new RadioOption(getString(R.string.create_order__options__time__as_soon),
                        true));
                // Starts unchecked; updateOptionStates later corrects both time rows from the
                // presenter.
                add(timeOption = new DateTimeOption(false));
            }
        });

        CreateOrderPresenter os = getOrderService();
        // Without a presenter the screen is closed. The list gets no adapter and option states are
        // not synced.
        if (os == null)
            ScreenStack.getInstance().reloadScreen(null);
        else {
            Vector<ItemRecord> options = os.getOptions();
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    ItemRecord option = options.elementAt(i);
                    // Only these two record kinds become rows; any other ItemRecord is left out.
                    if (option instanceof OptionEntry)
                        optionsAdapter.options.add(new CheckOption((OptionEntry) option));
                    else if (option instanceof OptionGroup)
                        optionsAdapter.options.add(new ListOption((OptionGroup) option));
                }
            }
            // The adapter is attached only after every option has been added, so the first layout
            // already counts all rows.
            lvOptionsList.setAdapter(optionsAdapter);
            lvOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // getItemAtPosition goes through the adapter's getItem, so the position
                        // counts visible options only.
                        Option item = (Option) parent.getItemAtPosition(position);
                        onOptionClicked(item);
                    } catch (Exception exception) {
                        // A failing click is reported instead of crashing the list.
                        ErrorReporter.report(exception);
                    }
                }
            });
            // Sync the radio and time options with the presenter after the list is populated,
            // before the first bind reads savedValues.
            updateOptionStates();
        }
        return view;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Список параметров заказа";
    }

    @Override
    protected void navigateMain() {
        try {
            // The main action only returns to the previous screen. Time and list choices were sent
            // to the presenter when made, and check rows toggle the entries taken from the
            // presenter's option vector.
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }
}
