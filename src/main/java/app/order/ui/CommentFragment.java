/*
 * Lets the user edit the new order's comment and pick an entrance on a wheel, both prefilled from
 * the CreateOrderPresenter found on ScreenStack. A text watcher shows the clear button only while
 * the comment is non-empty. The main button writes the comment and the selected entrance string
 * back to the presenter, then calls its onResume. The soft keyboard is hidden when the fragment is
 * destroyed.
 */
package app.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import app.util.ErrorReporter;
import app.util.StringUtils;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;

/**
 * Экран ввода комментария к заказу и выбора подъезда
 */
public class CommentFragment extends BaseFragment {
    private CreateOrderPresenter presenter;
    /**
     * Obtained in onCreate and used in onDestroy to hide the keyboard.
     */
    InputMethodManager inputMethodManager;

    EditText commentField;
    AbstractWheel entrancesWheel;
    private View clearButton;

    public static CommentFragment newInstance() {
        return new CommentFragment();
    }

    private void clearComment() {
        commentField.setText("");
    }

    /**
     * The entrance is saved as the string at the wheel's current index in R.array.entrances. The
     * wheel adapter is built from that same array, so the index and the string stay in step.
     */
    private void saveComment(View btn) {
        if (commentField != null) {
            getPresenter().setOrderComment(commentField.getText().toString());
        }
        if (entrancesWheel != null) {
            getPresenter().setEntrance(getResources().getStringArray(R.array.entrances)[entrancesWheel.getCurrentItem()]);
        }
        getPresenter().onResume();
    }

    private void initFields() {
    }

    CreateOrderPresenter getPresenter() {
        if (presenter == null) {
            presenter = (CreateOrderPresenter)ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
        }
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment__create_order__comment, container, false);

        commentField = (EditText) view.findViewById(R.id.comment_text);
        if (commentField != null) {
            // The prefill happens before the watcher is attached, so the clear button's first
            // visibility is set explicitly below instead of by the watcher.
            commentField.setText(getPresenter().getComment());
            commentField.addTextChangedListener(new CommentTextWatcher());
        }
        clearButton = view.findViewById(R.id.clear);
        if (clearButton != null) {
            clearButton.setVisibility(StringUtils.isEmpty(getPresenter().getComment()) ? View.INVISIBLE : View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearComment();
                }
            });
        }
        entrancesWheel = (AbstractWheel) view.findViewById(R.id.wvEntrance);
        if (entrancesWheel != null) {
            String[] entrancesValues = getResources().getStringArray(R.array.entrances);
            List<String> list = Arrays.asList(entrancesValues);
            ArrayWheelAdapter<String> entranceAdapter = new ArrayWheelAdapter<String>(getActivity(), entrancesValues);
            entrancesWheel.setViewAdapter(entranceAdapter);
            // The presenter keeps the entrance as text, so its position is looked up in the array;
            // indexOf gives -1 when the stored value is not one of the entries.
            entrancesWheel.setCurrentItem(list.indexOf(getPresenter().getEntrance()));

        }

        view.findViewById(R.id.btnMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Hiding uses the comment field's window token. Any failure is reported, and the manager
        // is cleared so a later call skips this step.
        try {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
                inputMethodManager = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initFields();
    }

    class CommentTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text makes the clear button invisible rather than gone, so the layout keeps
            // its space.
            clearButton.setVisibility(StringUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
