/*
 * A dialog with one text field that hands the entered text to an InputListener when OK is tapped.
 * Title, prompt, initial text and listener come only from the four-argument constructor and live
 * in fields, which is why a dialog rebuilt through the no-argument constructor has no listener.
 * onCreateView fills the layout and wires both buttons, and onViewCreated then focuses the field,
 * forces the soft keyboard and places the cursor after any initial text. Both buttons toggle the
 * soft keyboard and dismiss; only OK calls the listener.
 */
package app.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.StringUtils;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class InputDialogFragment extends DialogFragment {
    /**
     * Applied to the field in onCreateView each time the view is built.
     */
    int inputType = InputType.TYPE_CLASS_TEXT;
    String prompt = "", title = "";
    String initialText = "";
    EditText inputField;
    InputMethodManager inputMethodManager;
    InputListener listener;
    private boolean passwordMode;

    public InputDialogFragment(String newTitle, String newPrompt, String text, InputListener l) {
        super();

        initialText = text;
        listener = l;
        title = newTitle;
        prompt = newPrompt;
    }

    /**
     * For the system, which re-creates a shown dialog after the activity is re-created. Such a
     * dialog has no listener to pass the text to, so onCreate closes it.
     */
    public InputDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // dismiss does not stop onCreate; the input method manager is still fetched below.
            dismiss();
        }
        // getSystemService may return null, which is why every use of inputMethodManager is
        // null-checked.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_value, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
        if (StringUtils.isEmpty(prompt)) {
            view.findViewById(R.id.prompt).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) view.findViewById(R.id.prompt);
            tv.setText(prompt);
        }
        // The field's id in the shared layout is etCountryCode; initial text and input type are
        // reapplied on every rebuild.
        inputField = (EditText) view.findViewById(R.id.etCountryCode);
        inputField.setText(initialText);
        inputField.setInputType(inputType);
        if (passwordMode) {
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        view.findViewById(R.id.ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inputMethodManager != null)
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
                        dismiss();
                        // The listener receives the field text as a String that may be empty;
                        // deciding what empty means is left to it.
                        listener.onInputSubmitted(inputField.getText().toString());
                    }
                });

        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inputMethodManager != null)
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
                        // Cancel only hides the dialog; the listener is never called.
                        dismiss();
                    }
                });

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (inputField != null) {
            inputField.focusSearch(View.FOCUS_DOWN);
            inputField.requestFocus();
            if (inputMethodManager != null)
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            String s = inputField.getText().toString();
            // Moves the cursor to the end of the initial text, e.g. for "abc" both selection ends
            // are 3; empty text keeps the default cursor.
            if (!StringUtils.isEmpty(s))
                inputField.setSelection(s.length(), s.length());
        }
    }

    /**
     * Called once per OK tap with the current text of the field.
     */
    public interface InputListener {
        void onInputSubmitted(String s);
    }
}
