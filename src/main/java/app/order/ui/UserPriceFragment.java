/*
 * Lets the user type a custom price for a new order. onCreateView finds the CreateOrderPresenter
 * on the screen stack, fills the input from its stored value and wires the next button to
 * submitPrice, which parses the text and hands the number back to the presenter. While the screen
 * exists, the window shows the keyboard and resizes for it; onDestroy resets that mode. Without a
 * presenter the screen is reloaded and the input stays unset.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.event.AppEvent;
import app.event.EventBus;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.util.ErrorReporter;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class UserPriceFragment extends BaseFragment {
    EditText priceInput;
    CreateOrderPresenter pricePresenter;

    public static BaseFragment newInstance() {
        return new UserPriceFragment();
    }

    /**
     * Empty input shows a warning and stops. Non-numeric text, or a number outside int range such
     * as 3000000000, makes parseInt throw, and the exception goes to ErrorReporter and never
     * reaches the presenter.
     */
    private void submitPrice() {
        try {
            pricePresenter = getPresenter();
            if (pricePresenter != null) {
                String price = "" + priceInput.getText();
                if (StringUtils.isEmpty(price)) {
                    ScreenStack.getInstance().showMessageRes(R.string.create_order__user_price__warn__empty_price);
                    return;
                }

                int userPrice = Integer.parseInt(price);

                // The price is stored through setTariffIdx. onCreateView reads it back
                // through getSelectedTariffIndex.
                pricePresenter.setTariffIdx(userPrice);
                // The presenter's onResume runs only after the new value is stored.
                pricePresenter.onResume();
            }
        } catch (Exception ex) {
            ErrorReporter.report(getContext(), ex);
        }
    }

    /**
     * Looks the presenter up once and caches it; a null result is not cached, so each later call
     * searches the stack again.
     */
    CreateOrderPresenter getPresenter() {
        if (pricePresenter == null) {
            pricePresenter = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }

        return pricePresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__user_price, container, false);

        pricePresenter = getPresenter();

        if (pricePresenter == null) {
            ScreenStack.getInstance().reloadScreen(null);
        }
        else {
            setupNavigation(v);

            TextView currencySignView = (TextView)v.findViewById(R.id.currency_sign);
            currencySignView.setText(AppSettings.getCurrency(getContext()));

            priceInput = (EditText)v.findViewById(R.id.etCustomPrice);
            int selectedUserPrice = pricePresenter.getSelectedTariffIndex();
            // A stored value of -1 leaves the field empty; any other value, such as 250, is shown
            // as its decimal text "250".
            priceInput.setText(selectedUserPrice == -1 ? "" : ((Integer) selectedUserPrice).toString());

            View nextButton = v.findViewById(R.id.btnNext);
            if (nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPrice();
                    }
                });
            }
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return v;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // priceInput is null when no presenter was found, so focus is requested and event code 71
        // is posted only when the input exists.
        if (priceInput != null) {
            // show keyboard
            priceInput.focusSearch(View.FOCUS_DOWN);
            priceInput.requestFocus();

            EventBus.post(new AppEvent(71, true));
        }
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Ввод пользовательской цены";
    }

    @Override
    protected void onBack() {
        ScreenStack.getInstance().goBack();
    }
}
