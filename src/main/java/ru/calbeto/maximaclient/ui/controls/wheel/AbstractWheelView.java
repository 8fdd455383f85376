/*
 * A concrete wheel that adds nothing to AbstractWheel, so the wheel can be created from a context
 * and attributes.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The vertical wheel that layouts name.
 */
public class AbstractWheelView extends AbstractWheel {
    public AbstractWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
