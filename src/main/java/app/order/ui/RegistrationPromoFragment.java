/*
 * Collects a promo code during phone registration and hands it unchanged, even when empty, to
 * PhoneActivationPage.setPromoCode when the ready button is pressed. onCreateView looks up that
 * screen, wires btnReady in the shared promo layout and asks for the keyboard, and onDestroy
 * restores the soft input mode.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import app.util.ErrorReporter;
import app.event.AppEvent;
import app.event.EventBus;
import app.activeorder.PhoneActivationPage;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class RegistrationPromoFragment extends BaseFragment{

    EditText promoCodeInput;
    PhoneActivationPage promoService;

    public static BaseFragment newInstance() {
        return new RegistrationPromoFragment();
    }

    /**
     * No validation: an empty field is passed on as "", and any failure of the call is only
     * reported.
     */
    private void submitPromo() {
        try {
            promoService.setPromoCode(promoCodeInput.getText().toString());
        } catch(Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_input_promo_ex, container, false);

        promoService = (PhoneActivationPage) ScreenStack.getInstance().findScreen(PhoneActivationPage.class);
        // With no PhoneActivationPage on the stack, the top screen is reloaded.
        if (promoService==null) {
            ScreenStack.getInstance().reloadScreen(null);
        }

        promoCodeInput = (EditText)rootView.findViewById(R.id.etPromoCode);

        setupNavigation(rootView);
        // The layout is looked up by id and the button is wired only if it exists.
        View readyButton = rootView.findViewById(R.id.btnReady);
        if (readyButton != null) {
            readyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegistrationPromoFragment.this.submitPromo();
                }
            });
        }

        // Shows the keyboard and resizes the window while this screen exists. onDestroy resets it
        // to SOFT_INPUT_ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Focuses the code field once the view exists, then posts event 71 with TRUE on the
        // EventBus.
        if (promoCodeInput!=null) {
            promoCodeInput.focusSearch(View.FOCUS_DOWN);
            promoCodeInput.requestFocus();
            EventBus.post(new AppEvent(71, Boolean.TRUE));
        }

    }

    @Override
    public String getTitle() {
        return "Регистрация: Ввод промо-кода";
    }

    @Override
    protected void onBack() {
        try {
            ScreenStack.getInstance().goBack();

        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

}
