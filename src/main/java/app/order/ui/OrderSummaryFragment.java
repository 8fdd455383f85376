/*
 * Shows one screen summing up an order that a CreateOrderPresenter, found on the screen stack, is
 * building: pickup and route, time, comment, tariff, price, payment method and bonus use. A row
 * click either sends the presenter to the matching step or changes a value directly. In both cases
 * the screen stack is asked to reload the presenter, so the summary is rebuilt from the
 * presenter's state rather than patched in place. Payment methods are loaded on a worker thread,
 * and their dialog is shown through the handler.
 */
package app.order.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import app.activeorder.CreateOrderPresenter;
import app.activeorder.OrderStep;
import app.nav.stack.ScreenStack;
import app.payment.card.CardItem;
import app.util.ErrorReporter;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.price.PriceItem;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.app.service.ServiceOption;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Сводка нового заказа (шаг Summary): маршрут, время, комментарий, тариф и пожелания, стоимость,
 * способ оплаты и бонусы. Каждая строка открывает свой шаг, кнопка создаёт заказ.
 */
public class OrderSummaryFragment extends BaseFragment {
    /**
     * Cached after the first lookup. It stays null when no such presenter is on the stack.
     */
    private CreateOrderPresenter presenter;

    public static OrderSummaryFragment newInstance() {
        return new OrderSummaryFragment();
    }

    /**
     * The order being created (MenuScreen) or edited (OrderEditScreen).
     */
    CreateOrderPresenter getPresenter() {
        if (presenter == null) {
            presenter = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }
        return presenter;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Сводка заказа";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__summary, container, false);
        setupNavigation(view);
        final CreateOrderPresenter order = getPresenter();
        // Without a presenter the bare layout is returned, with no texts filled in and no click
        // handlers.
        if (order == null) {
            return view;
        }
        // Every edit started here comes back to the summary; the price is asked for once per change.
        order.setEditingSummary(true);
        order.refreshPricing();

        Vector<Address> route = order.getAllAddresses();
        Address from = route.size() > 0 ? route.elementAt(0) : null;
        ((TextView) view.findViewById(R.id.addressFrom)).setText(from == null ? "" : from.getDescription(getActivity()));
        // After the pickup is removed, route holds only destinations; when none remain, the skip
        // text is shown instead of a formatted route.
        route.removeElementAt(0);
        ((TextView) view.findViewById(R.id.addressTo)).setText(route.size() == 0
                ? getString(R.string.create_order__addr_to__skip) : Address.formatRoute(route));
        // The pickup row is clickable only for fixed-price orders; otherwise tapping it does
        // nothing.
        if (order.isFixPrice()) {
            setClickListener(view, R.id.addressFrom, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    order.startEditFromAddressStep();
                }
            });
        }
        setClickListener(view, R.id.addressTo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order.goToAddressTo();
            }
        });

        ((TextView) view.findViewById(R.id.time)).setText(order.isTimeSet()
                ? order.formatOrderTime() : getString(R.string.create_order__options__time__as_soon));
        // StepClick moves the presenter to the given step and reloads it, so that step's screen
        // replaces the summary.
        setClickListener(view, R.id.time, new StepClick(OrderStep.DateTime));
        ((TextView) view.findViewById(R.id.comment)).setText(order.getComment());
        setClickListener(view, R.id.comment, new StepClick(OrderStep.Commment));

        ServiceOption tariff = order.getSelectedTariff();
        ((TextView) view.findViewById(R.id.tariff)).setText(tariff == null ? "" : tariff.getName());
        setClickListener(view, R.id.tariff, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order.editPreferences();
            }
        });

        ((TextView) view.findViewById(R.id.price)).setText(formatPrice(order));
        setClickListener(view, R.id.price, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePrice(order);
            }
        });

        String payment = order.getPaymentSourceName();
        ((TextView) view.findViewById(R.id.payment)).setText(StringUtils.isEmpty(payment) ? getString(R.string.bank_cards__cash) : payment);
        setClickListener(view, R.id.payment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePayment(order);
            }
        });

        CheckBox useBonus = (CheckBox) view.findViewById(R.id.useBonus);
        // The box appears only when pricing is enabled and the bonus balance is positive. When
        // hidden, its checked state is still set from the presenter.
        useBonus.setVisibility(AppSettings.isPricingEnabled() && UserSession.getInstance().getBonusBalance() > 0
                ? View.VISIBLE : View.GONE);
        // setChecked runs before the listener is attached, so building the view does not write
        // back to the presenter.
        useBonus.setChecked(order.isUseBonus());
        useBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                order.setUseBonus(isChecked);
            }
        });

        setClickListener(view, R.id.btnMain, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order.submitOrder();
            }
        });
        return view;
    }

    /**
     * The price the order carries: a price variant other than the default chosen, else the price
     * the user typed, else the default variant, else the server's default price text; until the
     * price has come, the pricing message.
     */
    String formatPrice(CreateOrderPresenter order) {
        if (!order.isPriceReceived()) {
            return getString(R.string.sys_create_order__pricing_in_process);
        }
        PriceList prices = order.getPriceCalculator();
        String text;
        if (prices != null && prices.hasExtraSelection()) {
            text = prices.findSelected().formatValue();
        } else if (order.getSelectedTariffIndex() >= 0) {
            text = PriceItem.formatPrice(order.getSelectedTariffIndex());
        } else {
            PriceItem item = prices == null ? null : prices.findDefault();
            text = item != null ? item.formatValue() : order.getDefaultPrice();
        }
        // Example: a text of 350 becomes "350 " plus the currency from AppSettings; an empty text
        // gives an empty row with no currency.
        return StringUtils.isEmpty(text) ? "" : text + " " + AppSettings.getCurrency(getActivity());
    }

    /**
     * With more than one price variant the user picks one; the summary is shown again with it.
     */
    void choosePrice(final CreateOrderPresenter order) {
        PriceList prices = order.getPriceCalculator();
        // With zero or one variant there is nothing to pick, so the tap is ignored and no dialog
        // appears.
        if (prices == null || prices.getItems().size() < 2) {
            return;
        }
        final Vector<PriceItem> items = prices.getItems();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            PriceItem item = items.elementAt(i);
            // A row with value 300 and waitMinutes 5 reads "300", the currency, then "(5 мин)". A
            // zero wait adds nothing.
            names[i] = item.formatValue() + " " + AppSettings.getCurrency(getActivity())
                    + (item.waitMinutes > 0 ? " (" + item.waitMinutes + " мин)" : "");
        }
        new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes prices.getItems() directly, because the names were built in the
                // same order.
                order.setCalcValue(which);
                ScreenStack.getInstance().reloadScreen(order);
            }
        }).show();
    }

    /**
     * The payment methods may come from the server, so they are read off the UI thread.
     */
    void choosePayment(final CreateOrderPresenter order) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On failure no dialog opens; the error is reported silently and its message
                    // shown as a toast.
                    final CardItem[] methods = order.getPaymentMethods();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPaymentMethods(order, methods);
                        }
                    });
                } catch (Exception e) {
                    ErrorReporter.reportSilently(e);
                    postToast(e.getMessage());
                }
            }
        }).start();
    }

    void showPaymentMethods(final CreateOrderPresenter order, final CardItem[] methods) {
        // The result can arrive after the fragment is detached; the dialog is then skipped.
        if (!attached || getActivity() == null) {
            return;
        }
        // The first row is cash: no payment source.
        String[] names = new String[methods.length + 1];
        names[0] = getString(R.string.bank_cards__cash);
        for (int i = 0; i < methods.length; i++) {
            names[i + 1] = methods[i].getPan();
        }
        new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 maps to null, meaning cash. Row k maps to methods[k - 1], so the second
                // card row (which 2) picks methods[1].
                order.setPaymentMethod(which == 0 ? null : methods[which - 1]);
                ScreenStack.getInstance().reloadScreen(order);
            }
        }).show();
    }

    /**
     * Opens one step of the order (time, comment) and comes back to the summary from it.
     */
    class StepClick implements View.OnClickListener {
        /**
         * The step this listener opens, fixed when the listener is created.
         */
        final OrderStep step;

        StepClick(OrderStep step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            getPresenter().setCurrentStep(step);
            ScreenStack.getInstance().reloadScreen(getPresenter());
        }
    }
}
