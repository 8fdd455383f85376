/*
 * Lets the user pick a tariff for a new order from the presenter's tariff list, shown as radio
 * options. getOptionGroup builds the group and, when the presenter has no selected tariff, applies
 * the first one. Tapping an option applies the matching tariff at once, and the next button
 * reapplies the group's selectedId. Both paths then call presenter.onResume(), and back clears the
 * tariff with applyTariff(null).
 */
package app.order.ui;

import android.view.View;

import java.util.Vector;

import app.activeorder.CreateOrderPresenter;
import ru.calbeto.maximaclient.app.options.OptionEntry;
import ru.calbeto.maximaclient.app.options.OptionGroup;
import ru.calbeto.maximaclient.app.model.DescribedRef;
import ru.calbeto.maximaclient.app.service.ServiceOption;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class TariffSelectorFragment extends OrderOptionsFragment {
    public TariffSelectorFragment() {

    }
    public static TariffSelectorFragment newInstance() {
        return new TariffSelectorFragment();
    }

    /**
     * Applies each tariff whose id equals optionGroup.selectedId, in list order; onResume runs
     * even when nothing matched, and nothing happens without a presenter.
     */
    private void applyTariffSelection()
    {CreateOrderPresenter presenter = getViewModel();
            if(presenter != null)
    {
        Vector<ServiceOption> tariffs = presenter.getAllTariffs();

        if (optionGroup != null && optionGroup.items != null && optionGroup.items.size() > 0 && tariffs != null && tariffs.size() > 0) {

            for (int i = 0; i < tariffs.size(); i++) {
                if (optionGroup.selectedId == tariffs.elementAt(i).getId()) {
                    //Set the checked

                    presenter.applyTariff(tariffs.elementAt(i));
                }
            }


        }
        presenter.onResume();

    }

    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment__create_order__tariff_selector;
    }

    @Override
    protected RadioOption createOption(DescribedRef source, OptionEntry s) {
        // The source's id becomes the option's valueId, which onOptionSelected matches against
        // tariff ids.
        return new RadioOption(R.layout.list_item__tariff_selector, s.getName(), s.getComment(), s.isSelected(), source.getId());
    }

    @Override
    protected OptionGroup getOptionGroup() {

        // Building the group has a side effect: with no selected tariff, the first one is both
        // marked and applied to the presenter. For example, tariffs with ids 7 and 9 and none
        // selected give selectedId 7 and apply tariff 7. selectedOption stays -1 when the list is
        // null or empty and nothing is selected, and null is returned without a presenter.
        CreateOrderPresenter m = getViewModel();
        if (m != null) {
            Vector<ServiceOption> tariffs = m.getAllTariffs();
            Vector<DescribedRef> vec = new Vector<DescribedRef>();
            int selectedOption = -1;
            if (tariffs != null) {
                DescribedRef selTariff = m.getSelectedTariff();
                if (selTariff != null) {
                    selectedOption = selTariff.getId();
                }
                for (int i = 0; i < tariffs.size(); i++) {
                    ServiceOption tf = tariffs.elementAt(i);
                    if (i == 0&&selTariff==null) {
                        selectedOption = tf.getId();
                        m.applyTariff(tf);
                    }
                    vec.add(tf);
                }

            }
            OptionGroup g = new OptionGroup(getString(R.string.new_order__tariff_selector_title), getString(R.string.new_order__tariff_selector_title), selectedOption, vec);
            g.selectedId=selectedOption;
            return g;
        }

        return null;
    }

    @Override
    protected void onViewReady(View root) {
        super.onViewReady(root);
        // The next button reapplies the group's selection and resumes the presenter.
        setClickListener(root, R.id.btnNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTariffSelection();
            }
        });
    }

    @Override
    protected void onOptionSelected(OptionItem item) {
        // A tapped RadioOption with a non-negative valueId is applied. A negative id leaves the
        // presenter untouched.
        if (item.onSelect()) {
            if (item instanceof RadioOption) {
                CreateOrderPresenter presenter = getViewModel();
                if (presenter != null){
                    int tariff_ID = ((RadioOption) item).valueId;
                    if (tariff_ID >= 0 ){
                        Vector<ServiceOption> tariffs = presenter.getAllTariffs();
                        if (tariffs != null && tariffs.size() > 0) {

                            for (int i = 0; i < tariffs.size(); i++) {
                                if (tariff_ID == tariffs.elementAt(i).getId()) {
                                    //Set the checked

                                    presenter.applyTariff(tariffs.elementAt(i));
                                }
                            }

                        }
                        // Runs after any non-negative id, even when no tariff matched it.
                        presenter.onResume();

                    }

                }

            }
        }
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Список тарифов";
    }

    @Override
    protected void onBack() {
        // Clears the chosen tariff on the presenter before the base back handling.
        CreateOrderPresenter m = getViewModel();
        if (m != null) {
            m.applyTariff(null);
        }
        super.onBack();
    }
}
