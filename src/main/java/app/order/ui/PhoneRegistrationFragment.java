/*
 * Collects a phone number, and a name where the layout has a name field, and passes them to the
 * PhoneActivationPage screen found on the screen stack. onCreateView adds two watchers to the
 * phone field: one toggles the clear button, the other rewrites the digits into a "(XXX)
 * XXX-XX-XX" mask as the user types. It then prefills the fields from UserSession through
 * loadSavedPhone and makes the window show the keyboard and resize, and onDestroy sets the window
 * back to SOFT_INPUT_ADJUST_NOTHING. submitRegistration strips everything but digits, rejects an
 * empty number and calls registerDevice with the prefix view's text joined to those digits.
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
import app.activeorder.PhoneActivationPage;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class PhoneRegistrationFragment extends BaseFragment {

    TextView phonePrefixView;
    EditText phoneInput;
    TextView activationNameInput;
    TextView extraInfoView;

    /**
     * Filled lazily by getRegistrationService and then reused, so the screen stack is searched
     * only while it is still null.
     */
    PhoneActivationPage registrationService;
    View clearPhoneButton;
    View clearNameButton;

    public static PhoneRegistrationFragment newInstance() {

        return new PhoneRegistrationFragment();
    }

    /**
     * Shows the clear button only while the phone field has text, and runs on every edit,
     * including the reformatting done by the mask watcher.
     */
    class ClearButtonWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClearButton(s.toString());
        }
    }

    /**
     * Clearing the field also fires both watchers, and the mask watcher then writes back an empty
     * string.
     */
    private void clearPhone() {
        try {
            phoneInput.setText("");
            clearPhoneButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void clearName() {
        try {
            extraInfoView.setText("");
            clearNameButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void submitRegistration() {
        // The field holds masked text such as "(123) 456-78-90", so only the digits "1234567890"
        // are kept for validation and sending.
        String digits = phoneInput.getText().toString();
        if (!StringUtils.isEmpty(digits)) {
            digits = digits.replaceAll("[^\\d]", "");
        }

        // A layout without a name field sends an empty name.
        String name = activationNameInput == null ? "" : activationNameInput.getText().toString();
        if (StringUtils.isEmpty(digits)) {
            showAlert(getString(R.string.activation_phone_is_empty));
            return;
        }

        PhoneActivationPage screen = getRegistrationService();

        // The full number is the prefix view's text followed by the bare digits. The digits are
        // also passed on their own, and the third argument falls back to "".
        screen.registerDevice(phonePrefixView.getText() + digits, digits,
                extraInfoView != null ? extraInfoView.getText().toString() : "",
                name);
    }

    private void loadSavedPhone() {
        // Called only to fill the cached registrationService before the fields are set.
        getRegistrationService();
        // Falls back to the login when no phone is stored.
        String savedText = UserSession.getInstance().getPhone();
        if (StringUtils.isEmpty(savedText)) {
            savedText = UserSession.getInstance().getLogin();
        }

        //Корректируем код страны
        if (savedText.startsWith(phonePrefixView.getText().toString())) {
            // For example, with prefix "+1" a saved "+15551234567" becomes "5551234567", which the
            // mask watcher then formats as "(555) 123-45-67".
            savedText = savedText.substring(phonePrefixView.getText().toString().length());
        }

        phoneInput.setText(savedText);

        if (activationNameInput != null) {
            savedText = UserSession.getInstance().getName();
            activationNameInput.setText(savedText);
        }
    }

    /**
     * Returns the cached screen, or searches the stack while it is still null. It can return null
     * when no PhoneActivationPage is on the stack.
     */
    PhoneActivationPage getRegistrationService() {
        if (registrationService == null) {
            registrationService = (PhoneActivationPage) ScreenStack.getInstance().findScreen(PhoneActivationPage.class);
        }
        return registrationService;
    }

    void updateClearButton(String value) {
        try {
            if (clearPhoneButton != null) {
                // INVISIBLE keeps the button's space in the layout, while clearPhone uses GONE.
                clearPhoneButton.setVisibility(StringUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_register_ex, container, false);
        phonePrefixView = (TextView) rootView.findViewById(R.id.phonePrefix);
        phoneInput = (EditText) rootView.findViewById(R.id.etActivationCode);
        phoneInput.addTextChangedListener(new ClearButtonWatcher());
        phoneInput.addTextChangedListener(new TextWatcher() {
            // previousText is the last masked string written, previousDigits is the digits seen on
            // the last pass, and formatting marks the re-entrant call that the watcher's own
            // setText triggers.
            private String previousText = "";
            private String previousDigits = "";
            private boolean formatting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable e) {

                String text = e.toString();
                String digits = text.replaceAll("[^\\d]", "");

                // If the digits are unchanged but the text got shorter, the user deleted a mask
                // character, so one digit is dropped instead. For example, backspace on "(123)
                // 456-" gives "(123) 456", the digits stay "123456", so they become "12345" and
                // show as "(123) 45".
                if (digits.equalsIgnoreCase(previousDigits)) { //Текст в пределах цифр не изменился
                    if (previousText.length() > text.length()) { //текст был больше по длине, удалили символ из группировки. Удаляем один символ
                        digits = digits.substring(0, digits.length() - 1);
                    }
                }

                // Updated before the re-entry check, so the nested pass also records the digits of
                // the freshly formatted text.
                previousDigits = digits;

                // setText below re-enters this method synchronously, and this flag makes that
                // nested pass return without formatting again.
                if (formatting) {
                    formatting = false;
                    return;
                }

                int totalDigits = digits.length();

                StringBuilder number = new StringBuilder();
                // Only 3 to 10 digits are masked. "1234567890" becomes "(123) 456-78-90", "12345"
                // becomes "(123) 45", and 1 or 2 digits, or more than 10, are shown bare.
                if (totalDigits >= 3 && totalDigits <= 10) {
                    number.append("(");
                    number.append(digits.substring(0, 3));
                    number.append(") ");
                    totalDigits = totalDigits - 3;
                    digits = digits.substring(3);
                    if (totalDigits >= 3) {
                        number.append(digits.substring(0, 3));
                        number.append("-");
                        totalDigits = totalDigits - 3;
                        digits = digits.substring(3);
                        if (totalDigits >= 2) {
                            number.append(digits.substring(0, 2));
                            number.append("-");
                            totalDigits = totalDigits - 2;
                            digits = digits.substring(2);
                            if (totalDigits > 0) {
                                number.append(digits);
                            }
                        } else {
                            number.append(digits);
                        }
                    } else {
                        number.append(digits);
                    }
                } else {
                    number.append(digits);
                }

                // Set just before setText so the nested callback sees it, and previousText records
                // the masked text for the next deletion check.
                formatting = true;
                previousText = number.toString();
                phoneInput.setText(number.toString());
                // Moves the cursor to the end because replacing the text would otherwise reset its
                // position.
                phoneInput.setSelection(phoneInput.getText().length());

            }
        });

        activationNameInput = (TextView) rootView.findViewById(R.id.etActivationName);

        rootView.findViewById(R.id.btnReady).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneRegistrationFragment.this.submitRegistration();
            }
        });

        clearPhoneButton = rootView.findViewById(R.id.clear);
        if (clearPhoneButton != null) {
            clearPhoneButton.setVisibility(View.INVISIBLE);
            clearPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneRegistrationFragment.this.clearPhone();
                }
            });
        }
        if (clearNameButton != null) {
            clearNameButton.setVisibility(View.INVISIBLE);
            clearNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneRegistrationFragment.this.clearName();
                }
            });
        }

        // Shows the keyboard and resizes the window while this screen exists. onDestroy undoes
        // this.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadSavedPhone();
        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "Регистрация: Телефон";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focuses the phone field once the view exists, then posts event 71 with TRUE on the
        // EventBus.
        if (phoneInput != null) {
            phoneInput.focusSearch(View.FOCUS_DOWN);
            phoneInput.requestFocus();
            EventBus.post(new AppEvent(71, Boolean.TRUE));
        }

    }


}
