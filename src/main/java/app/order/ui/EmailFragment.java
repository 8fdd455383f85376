/*
 * Edits the user's e-mail. The field is prefilled from UserSession, and while the screen exists
 * the window shows the keyboard and resizes for it. Ready pops the screen, then passes the text to
 * ScreenStack.changeEmail. onCreate gets the input method manager that onViewCreated uses to focus
 * the field and open the keyboard, and onDestroy sets the window back to ADJUST_NOTHING.
 */
package app.order.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.event.AppEvent;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class EmailFragment extends BaseFragment {

	TextView emailView;
	/**
	 * May be null if getSystemService returns none; focusEmailField then only moves focus.
	 */
	InputMethodManager inputMethodManager;

	public static EmailFragment newInstance() {
		return new EmailFragment();
	}


    /**
     * goBack runs before changeEmail. The text is still read from the field this fragment holds.
     */
    private void sendEmail()
    {
        try {

			ScreenStack.getInstance().goBack();
			ScreenStack.getInstance().changeEmail(emailView.getText().toString());

		}
        catch (Exception e)
        {
            ErrorReporter.report(getActivity(),e);
        }
    }

    private void focusEmailField() {
        if (emailView != null) {
            // Focus is requested before showSoftInput, which opens the keyboard for that view.
            // SHOW_IMPLICIT marks the request as not coming from an explicit user action.
            emailView.focusSearch(View.FOCUS_DOWN);
            emailView.requestFocus();
            if (inputMethodManager!=null)
                inputMethodManager.showSoftInput(emailView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_params__email, container, false);
		setupNavigation(view);
		emailView = (TextView)view.findViewById(R.id.email);
		emailView.setText(UserSession.getInstance().getEmail());

		// STATE_VISIBLE opens the keyboard on entry, and ADJUST_RESIZE shrinks the layout so the
		// field and Ready stay above it. onDestroy undoes both.
		getActivity().getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
		);
		
		View btnReady = view.findViewById(R.id.btnReady);
		btnReady.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendEmail();
			}
		});
		


		return view;
	}
	
	@Override
	public void onDestroy() {
		try {
			getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		} catch (Exception e) {


            ErrorReporter.report(getActivity(), e);
		}
		
		super.onDestroy();
	}

    @Override
    protected void handleEvent(AppEvent event) {
        // No codes are handled here; every event goes straight to the base class.
        switch (event.code) {

		}
        super.handleEvent(event);
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//инициализируем ввод
		
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	}
	
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		focusEmailField();
	}

	@Override
	protected void onBack() {
		ScreenStack.getInstance().goBack();
	}
	
}
