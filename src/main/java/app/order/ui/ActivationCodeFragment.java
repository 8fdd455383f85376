/*
 * Runs the screen where the user types a confirmation code and either sends it with
 * PhoneActivationPage.confirmCode or asks for a new one with submitPhone. The page is found on the
 * ScreenStack through getCodeService and cached in codeService. onCreateView reads accountKey,
 * codeLength, errorMessage and accountLogin from the page to fill the prompt, and after layout it
 * decides whether to show an alert. If no page is found, the top screen is reloaded and the
 * confirm button is never wired. The keyboard mode set on the activity window in onCreateView is
 * reset in onDestroy.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.activeorder.PhoneActivationPage;
import app.util.ErrorReporter;
import app.util.StringUtils;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ActivationCodeFragment extends BaseFragment {

    /**
     * Null until getCodeService first finds a page, and it stays null while the stack holds none.
     */
    PhoneActivationPage codeService;

    /**
     * Copied from the page in onCreateView; the posted runnable shows it in a dialog only when
     * codeStatus is 0 or 1 and the text is not empty.
     */
    String errorMessage;

    /**
     * Copied from the page's codeLength. For example, 1 makes the resend button visible and allows
     * the error dialog, while 2 makes the button visible and calls onRetryAvailable instead.
     */
    int codeStatus;

    /**
     * onCreateView calls toLowerCase on it, so a null accountLogin from the page throws there.
     */
    String channels;


    EditText codeInput;



    TextView phoneText;

    View resendButton;

    public static ActivationCodeFragment newInstance() {
        return new ActivationCodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * An empty input shows an alert and returns before the page is called; any other exception,
     * including one from a null page, is shown through ErrorReporter.showError.
     */
    private void submitCode(){
        try {
            String code = codeInput.getText().toString();
            if (StringUtils.isEmpty(code)){
                showAlert(getString(R.string.activation_code_code_is_empty));
                return;
            }

            getCodeService().confirmCode(code);
        } catch (Exception e){
            ErrorReporter.showError(getActivity(), e);
        }
    }

    /**
     * Failures here are only logged, unlike submitCode, which shows them to the user.
     */
    private void requestNewCode(){
        try {
            getCodeService().submitPhone();
        } catch (Exception e){
            ErrorReporter.logError(e);
        }
    }

    /**
     * Needs a non-null page; onCreateView checks for one before it calls this.
     */
    private void showCodePrompt(){
        PhoneActivationPage service = getCodeService();
        phoneText.setText(String.format(getString(R.string.register__input_code_prompt_info), service.accountKey));
    }

    private void  onRetryAvailable(){

    }

    /**
     * Only a non-null result is cached, so while no page exists, every call searches the stack
     * again.
     */
    PhoneActivationPage getCodeService(){
        if (codeService == null)codeService = (PhoneActivationPage) ScreenStack.getInstance().findScreen(PhoneActivationPage.class);
        return codeService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_input_code_ex, container, false);
        setupNavigation(view);

        phoneText = (TextView) view.findViewById(R.id.tvPhoneFromServer);

        view.findViewById(R.id.textRequestAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewCode();
            }
        });

        view.findViewById(R.id.viewTop);

        codeInput = (EditText)view.findViewById(R.id.etActivationCode);


        // Without a page nothing can be shown or confirmed, so the view is returned early.
        PhoneActivationPage service = getCodeService();
        if (service == null)
        {
            setViewVisibility(resendButton, View.GONE);
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
        phoneText.setText(String.format(getString(R.string.register__input_code_prompt_info), service.accountKey) );
        // codeStatus comes from codeLength and errorMessage from the page. Both drive the resend
        // button and the alert below.
        codeStatus = service.codeLength;
        this.errorMessage = service.errorMessage;
        channels = service.accountLogin;
        StringUtils.split(channels.toLowerCase(),";",true);
        if (resendButton != null) {
            if (codeStatus == 1 || codeStatus == 2)resendButton.setVisibility(View.VISIBLE);
            else resendButton.setVisibility(View.GONE);
        }

        // Posted to the handler so the alert runs after onCreateView has returned, not while the
        // view is being built.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (codeStatus != 0 && codeStatus != 1){
                        onRetryAvailable();
                    } else if (!StringUtils.isEmpty(errorMessage)) {
                        showMessageDialog("",errorMessage);
                    }
                } catch (Exception e){
                    ErrorReporter.showError(getActivity(), e);
                }
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });

        // The mode is set on the shared activity window, which outlives this fragment, so
        // onDestroy puts back ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showCodePrompt();
        return view;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public String getTitle(){
        return "Регистрация: Код подтверждения";
    }


    /**
     * Exceptions from goBack are shown to the user instead of being thrown.
     */
    @Override
    protected void onBack(){
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }

}
