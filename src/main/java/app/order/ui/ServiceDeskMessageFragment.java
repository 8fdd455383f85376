/*
 * Lets the user write a free-text message for the theme selected on the ServiceDeskMessagePage and
 * send it. The view shows the selected theme's name and refills the field from the page's saved
 * comment. onBack stores the field's text into the page before stepping back, so a draft survives
 * leaving and returning. An empty message shows an alert instead of reaching the page.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ErrorReporter;
import app.util.StringUtils;
import app.activeorder.ServiceDeskMessagePage;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ServiceDeskMessageFragment extends BaseFragment {
    ServiceDeskMessagePage screen;
    EditText messageField;

    public static BaseFragment newInstance() {
        return new ServiceDeskMessageFragment();
    }

    private void sendMessage() {
        try {
            String message = messageField.getText().toString();
            if (StringUtils.isEmpty(message)) {
                showAlert(getString(R.string.service_desk__input_error__empty_message));
            } else {
                // Sends with the page's current theme id; the field is not cleared here.
                screen.sendMessage(screen.getThemeId(), message);
            }
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__service_desk_message__content, container, false);
        screen = (ServiceDeskMessagePage) ScreenStack.getInstance().findScreen(ServiceDeskMessagePage.class);
        // Without the page the stack is reloaded and messageField stays null.
        if (screen == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
        setupNavigation(view);
        TextView category = (TextView) view.findViewById(R.id.textCategory);
        category.setText(screen.findSelectedTheme().name);
        messageField = (EditText) view.findViewById(R.id.customMessage);
        // The text saved in onBack comes back when this view is rebuilt.
        messageField.setText(screen.getComment()); /* restore comment */
        View okButton = view.findViewById(R.id.btnSend);
        if (null != okButton) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });
        }
        return view;
    }

    public void onDestroy() {
        // Changes the soft input mode of the whole activity window, so the setting also applies to
        // whatever screen is shown next.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    public String getTitle() {
        return "Обратная связь: Сообщение (комментарий)";
    }

    protected void onBack()
    {
        try {
            // Concatenating with "" turns the field's Editable into a String; it is saved before
            // goBack so onCreateView can restore it.
            screen.setComment("" + messageField.getText());
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
}
