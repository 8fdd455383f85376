/*
 * A two-segment on/off toggle: inflates custom_switch into itself and fills the caption and two
 * TextViews from styled attributes. The two TextViews act as buttons whose selected state mirrors
 * the checked field. It starts switched on. Clicking the unselected side flips the state and
 * notifies the SwitchListener, while setOn changes the state without a callback.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.maximaclient.org11400.disp2.R;

public class CustomSwitch extends LinearLayout implements TextView.OnClickListener {
    /**
     * Mirrors which button is selected; true means on.
     */
    boolean checked;
    TextView onButton;
    TextView offButton;
    SwitchListener listener;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children part of this LinearLayout, which the
        // findViewById calls below rely on.
        inflater.inflate(R.layout.custom_switch, this, true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitch, 0, 0);
        float textSize = a.getDimension(R.styleable.CustomSwitch_switchTextSize, 0);
        CharSequence caption = a.getText(R.styleable.CustomSwitch_switchCaption);
        CharSequence textOn = a.getText(R.styleable.CustomSwitch_switchTextOn);
        CharSequence textOff = a.getText(R.styleable.CustomSwitch_switchTextOff);
        a.recycle();
        //Заголовок свича
        TextView captionView = findViewById(R.id.tvCaption);
        captionView.setText(caption);
        // The dimension comes in pixels; without the attribute the style's size stays.
        if (textSize > 0)
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        //По умолчанию -- включен
        onButton = findViewById(R.id.btnOn);
        onButton.setText(textOn);
        onButton.setOnClickListener(this);
        // Returning false leaves editor actions to TextView's default handling.
        onButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });


        //Выключен
        offButton = findViewById(R.id.btnOff);
        offButton.setText(textOff);
        offButton.setOnClickListener(this);

        // Initial state is on, matching checked = true.
        onButton.setSelected(true);
        offButton.setSelected(false);
        checked = true;
    }

    @Override
    public void onClick(View v) {
        if (v == onButton) {
            //Возможно уже включен
            if (onButton.isSelected() && checked) {
                return;
            }
            checked = true;
            //Включение и оповещение пользователя
            onButton.setSelected(true);
            offButton.setSelected(false);
        } else if (v == offButton) {
            //Возможно уже выключен
            if (offButton.isSelected() && !checked) {
                return;
            }
            checked = false;
            //Выключение и оповещение пользователя
            onButton.setSelected(false);
            offButton.setSelected(true);
        }
        // Once either branch has changed state, the listener receives the new value.
        if (listener != null) {
            listener.onStateChanged(checked);
        }
    }

    public void setCustomSwitchListener(SwitchListener listener) {
        this.listener = listener;
    }

    //Передает состояние свича
    public interface SwitchListener {
        public void onStateChanged(boolean state);
    }

    /**
     * Sets the state from code; unlike a click, it does not notify the listener.
     */
    public void setOn(boolean state){
        checked = state;
        onButton.setSelected(state);
        offButton.setSelected(!state);
    }

}
