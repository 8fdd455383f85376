/*
 * Lets the user enter a promo code for the PromoScreen found on the screen stack. onCreateView
 * looks up that screen, wires the confirm button and, when getPromoMode is true, shows the extra
 * info block and switches the button between "skip" and "next" as text appears. submitPromo sends
 * a non-empty code to applyPromo. An empty code either removes and shows the promo screen in promo
 * mode or shows an empty-code message. The keyboard mode is set on create and reset in onDestroy.
 */
package app.order.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ErrorReporter;
import app.util.StringUtils;
import app.event.AppEvent;
import app.event.EventBus;
import app.nav.stack.ScreenStack;
import app.activeorder.PromoScreen;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class PromoCodeFragment extends BaseFragment {

    EditText promoCodeInput;
    TextView confirmButton;
    /**
     * Set once in onCreateView. When it is null the view is returned without wiring, so
     * submitPromo is never reached.
     */
    PromoScreen promoService;

    public static BaseFragment newInstance() {
        return new PromoCodeFragment();
    }

    private void submitPromo() {
        try {
            // Any non-empty text, whitespace included, counts as a code and goes to the screen
            // unchanged.
            if (!StringUtils.isEmpty(promoCodeInput.getText().toString())) {
                promoService.applyPromo(promoCodeInput.getText().toString());
            } else {
                // In promo mode an empty code means "skip": the promo screen is removed and shown.
                // Otherwise the user is told that the code is empty.
                if (promoService.getPromoMode()) {
                    ScreenStack.getInstance().removeAndShow(promoService);
                } else {
                    ScreenStack.getInstance().showMessageRes(R.string.input_promo__empty_code);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_input_promo_ex, container, false);
        // With no PromoScreen on the stack, the top screen is reloaded and this view is left unwired.
        promoService = (PromoScreen) ScreenStack.getInstance().findScreen(PromoScreen.class);
        if (promoService == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return rootView;
        }

        promoCodeInput = (EditText) rootView.findViewById(R.id.etPromoCode);
        setupNavigation(rootView);
        confirmButton = (TextView) rootView.findViewById(R.id.confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoCodeFragment.this.submitPromo();
                }
            });
        }


        // The extra info block is visible only in promo mode.
        if (promoService.getPromoMode()) {
            setViewVisibility(rootView.findViewById(R.id.promoExtraInfo), View.VISIBLE);
        } else {
            setViewVisibility(rootView.findViewById(R.id.promoExtraInfo), View.GONE);
        }

        // In promo mode the button starts as "skip" and changes to "next" once any text is typed,
        // which matches the branch submitPromo takes for empty and non-empty input.
        if (promoService.getPromoMode()) {
            confirmButton.setText(R.string.common_text_skip);
            promoCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        s.toString();
                        if (confirmButton != null) {
                            if (!StringUtils.isEmpty(s)) {
                                confirmButton.setText(R.string.common_text_next);
                            } else {
                                confirmButton.setText(R.string.common_text_skip);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.report(getActivity(), ex);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Shows the keyboard and resizes the window while this screen exists. onDestroy resets it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a fully wired view has a non-null input, so the early-return path skips focusing
        // and the event.
        if (promoCodeInput != null) {
            promoCodeInput.focusSearch(View.FOCUS_DOWN);
            promoCodeInput.requestFocus();
            EventBus.post(new AppEvent(71, Boolean.TRUE));
        }


    }

    @Override
    public String getTitle() {
        return "Ввод промо-кода";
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
