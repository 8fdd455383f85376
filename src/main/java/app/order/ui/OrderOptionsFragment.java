/*
 * Shows the values of the selected tariff option group as a single-choice list and writes the
 * user's choice back into that group. onCreateView turns each DescribedRef of the group into a
 * RadioOption, checks the one matching selectedId and hands them to OptionsAdapter; a click runs
 * onOptionSelected, which updates check marks, group selection and the presenter's pricing.
 * OptionItem, TextOption and RadioOption each bind their own part of a row, and the protected
 * getters and createOption let subclasses swap the layout, the group or the row type.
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

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.maximaclient.app.model.DescribedRef;
import ru.calbeto.maximaclient.app.options.OptionEntry;
import ru.calbeto.maximaclient.app.options.OptionGroup;
import ru.calbeto.maximaclient.org11400.disp2.R;
import app.activeorder.CreateOrderPresenter;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import app.util.StringUtils;

public class OrderOptionsFragment extends BaseFragment {

    /**
     * Set lazily by getViewModel; onOptionSelected reads the field directly and relies on it being
     * filled earlier, as getOptionGroup does during onCreateView.
     */
    protected CreateOrderPresenter viewModel;

    /**
     * The group being edited; its selectedId is read when building rows and written on each
     * selection.
     */
    protected OptionGroup optionGroup;

    protected OptionsAdapter adapter;

    public static OrderOptionsFragment newInstance() {
        return new OrderOptionsFragment();
    }

    protected int getLayoutId() {
        return R.layout.fragment__create_order__options_new__list_item_selector;
    }

    /**
     * Text, comment and selected flag come from the entry and the stored value from the ref's id2;
     * onCreateView then checks the row when id2 matches the group's selection.
     */
    protected RadioOption createOption(DescribedRef desc, OptionEntry entry) {
        return new RadioOption(entry.getName(), entry.getComment(), entry.isSelected(), desc.getId2());
    }

    protected OptionGroup getOptionGroup() {
        return getViewModel().getSelectedTariffOption();
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Список параметров заказа (list)";
    }

    /**
     * Back here just leaves the screen.
     */
    @Override
    protected void onBack() {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    CreateOrderPresenter getViewModel() {
        if (viewModel == null)
            viewModel = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        return viewModel;
    }

    /**
     * Empty hook called at the end of onCreateView, after the adapter and click listener are in
     * place.
     */
    protected void onViewReady(View view) {

    }

    /**
     * Base row: view type 0, visible by default, and onSelect returns false so a click on it
     * changes nothing.
     */
    protected class OptionItem {
        int layoutId;
        boolean visible;

        public OptionItem(int layoutId) {
            this.layoutId = layoutId;
            this.visible = true;
        }

        public int getViewType() {
            return 0;
        }

        public void bindView(View view) {
        }

        public boolean isVisible() {
            return this.visible;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public boolean onSelect() {
            return false;
        }
    }

    /**
     * Binds only the main text into textViewId; comment is kept for subclasses to show.
     */
    protected class TextOption extends OptionItem {
        int textViewId;
        String text;
        protected String comment;

        public TextOption(String text, String comment, int layoutId, int textViewId) {
            super(layoutId);
            this.text = text;
            this.comment = comment;
            this.textViewId = textViewId;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            ((TextView) view.findViewById(textViewId)).setText(text);
        }
    }

    /**
     * View type 1; bindView shows a check or empty icon from checked and hides the comment view
     * when the comment is blank.
     */
    protected class RadioOption extends TextOption {
        int valueId;
        boolean checked;

        /**
         * valueId is what gets stored into the group's selectedId when this row becomes checked.
         */
        public RadioOption(int layoutId, String text, String comment, boolean checked, int valueId) {
            super(text, comment, layoutId, R.id.text);
            this.checked = checked;
            this.valueId = valueId;
        }

        public RadioOption(String text, String comment, boolean checked, int valueId) {
            this(R.layout.list_item__radio_button, text, comment, checked, valueId);
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public void bindView(View view) {
            super.bindView(view);
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(this.checked ? R.drawable.cherk_mark : R.drawable.ic_empty));
            if (StringUtils.isBlank(comment))
                ((TextView) view.findViewById(R.id.comment)).setVisibility(View.GONE);
            else {
                ((TextView) view.findViewById(R.id.comment)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.comment)).setText(comment);
            }
        }

        // flips the check mark; a radio option always reacts to a click
        @Override
        public boolean onSelect() {
            this.checked = !this.checked;
            return true;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    /**
     * item.onSelect() flips a RadioOption's check mark, so this must run exactly once per
     * click. Checking an option stores its valueId and unchecks every other item; unchecking
     * clears the group's selection. Both cases reset pricing.
     */
    protected void onOptionSelected(OptionItem item) {
        // Returning early keeps non-reacting items away from selection and pricing.
        if (!item.onSelect()) {
            return;
        }
        if (item instanceof RadioOption) {
            RadioOption radio = ((RadioOption) item);
            if (radio.checked) {
                optionGroup.selectedId = radio.valueId;
                //uncheck all except current
                Iterator iter = adapter.items.iterator();
                // Every other item is cast to RadioOption, so the list must hold only radio rows,
                // as onCreateView builds it.
                while (iter.hasNext()) {
                    OptionItem other = (OptionItem) iter.next();
                    if (item != other) {
                        ((RadioOption) other).checked = false;
                    }
                }
            } else {
                optionGroup.clearSelection();
            }
            viewModel.resetPricing();
        }
        // Rebinding all rows refreshes every check icon, including the ones just cleared.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(this.getLayoutId(), container, false);

        this.setupNavigation(view);

        ListView optionValuesList = (ListView) view.findViewById(R.id.optionValues);

        this.optionGroup = getOptionGroup();
        ((TextView) view.findViewById(R.id.title)).setText(this.optionGroup.getName());

        this.adapter = new OptionsAdapter(inflater, new Vector<>());

        // One RadioOption per DescribedRef in group order; the one whose id2 equals selectedId
        // starts checked.
        for (int i = 0; i < this.optionGroup.items.size(); i++) {

            DescribedRef ref = this.optionGroup.items.elementAt(i);
            OptionEntry entry = new OptionEntry("", ref.getName2(), false, "");
            entry.setComment(ref.getDescription());

            RadioOption o = this.createOption(ref, entry);
            if (this.optionGroup.selectedId == ref.getId2())
                o.setChecked(true);

            adapter.items.add(o);
        }

        optionValuesList.setAdapter(this.adapter);
        optionValuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItemAtPosition returns the adapter's visible item at that position, so
                    // hidden items are skipped the same way as in the adapter; errors are reported
                    // and swallowed.
                    OptionItem item = (OptionItem) parent.getItemAtPosition(position);
                    onOptionSelected(item);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });

        onViewReady(view);

        return view;
    }

    /**
     * Positions count only visible items, and getItem and getItemId walk the full vector skipping
     * hidden ones. Example: A visible, B hidden, C visible gives getCount 2, getItem(1) is C and
     * getItemId(1) is 2.
     */
    protected class OptionsAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Vector<OptionItem> items;
        /**
         * Must exceed the largest value any getViewType returns, 1 for radio rows; ListView passes
         * recycled views only between rows of the same type.
         */
        int viewTypeCount = 5;

        public OptionsAdapter(LayoutInflater inflater, Vector<OptionItem> items) {
            this.inflater = inflater;
            this.items = items;
        }

        private int countVisible() {
            int n = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible())
                    n++;
            }
            return n;
        }

        @Override
        public int getCount() {
            return countVisible();
        }

        @Override
        public Object getItem(int position) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (position == 0)
                        return items.elementAt(i);
                    else position--;
                }
            }
            // Positions past the visible count give null here, and 0 from getItemId.
            return null;
        }

        @Override
        public long getItemId(int postion) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).isVisible()) {
                    if (postion == 0)
                        return i;
                    else postion--;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            OptionItem item = (OptionItem) getItem(position);
            return item.getViewType();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            OptionItem item = (OptionItem) getItem(position);
            // A recycled view is reused as is, relying on rows of the same view type sharing one
            // layout.
            if (v == null) {
                v = inflater.inflate(item.getLayoutId(), parent, false);
            }
            item.bindView(v);

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

    }
}
