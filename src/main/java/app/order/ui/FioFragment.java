/*
 * Edits the user's first name and surname, both prefilled from UserSession. While the screen
 * exists the window shows the keyboard and resizes for it. Ready pops the screen, then passes both
 * texts to ScreenStack.changeContacts. onCreate gets the input method manager that onViewCreated
 * uses to focus the name field and open the keyboard, and onDestroy sets the window back to
 * ADJUST_NOTHING.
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

import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class FioFragment extends BaseFragment {

	TextView nameView;
	TextView surnameView;
	/**
	 * May be null if getSystemService returns none; focusNameField then only moves focus.
	 */
	InputMethodManager inputMethodManager;

	public static FioFragment newInstance() {
		return new FioFragment();
	}


    /**
     * goBack runs before changeContacts. Both texts are still read from the views this fragment
     * holds.
     */
    private void saveFio()
    {
        try {

            ScreenStack.getInstance().goBack();
            ScreenStack.getInstance().changeContacts(nameView.getText().toString(), surnameView.getText().toString());

        }
        catch (Exception e)
        {
            ErrorReporter.report(getActivity(),e);
        }
    }

    private void focusNameField() {
        if (nameView != null) {
            nameView.focusSearch(View.FOCUS_DOWN);
            // Focus is requested before showSoftInput, which opens the keyboard for the focused
            // name field. The surname field gets focus only when the user moves to it.
            nameView.requestFocus();
            if (inputMethodManager!=null)
                inputMethodManager.showSoftInput(nameView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_params__fio, container, false);
        setupNavigation(view);
		nameView = (TextView)view.findViewById(R.id.name);
		nameView.setText(UserSession.getInstance().getName());
		surnameView = (TextView)view.findViewById(R.id.surname);
		surnameView.setText(UserSession.getInstance().getSurname());

		View btnReady = view.findViewById(R.id.btnReady);
		btnReady.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveFio();
			}
		});

		// STATE_VISIBLE opens the keyboard on entry, and ADJUST_RESIZE keeps both fields and Ready
		// above it. onDestroy undoes this.
		getActivity().getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
		);
		return view;
	}
	
	@Override
	public void onDestroy() {
		try {
			// Restores ADJUST_NOTHING so the resize mode set in onCreateView does not carry over
			// to later screens.
			getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		} catch (Exception e) {
            ErrorReporter.report(getActivity(), e);

		}
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

	}

	@Override
	protected void onBack() {
        ScreenStack.getInstance().goBack();
    }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		focusNameField();
	}
}
