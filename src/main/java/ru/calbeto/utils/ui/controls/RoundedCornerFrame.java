/*
 * Clips the frame and its children to a rounded rectangle computed from the view's current size
 * each time the outline is asked for; updateCorners has that outline computed again after the
 * content has changed.
 */
package ru.calbeto.utils.ui.controls;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * Frame clipped to a rounded rectangle whose corner radius is half its shorter side, so it reads as
 * a pill whatever its content makes of its size.
 */
public class RoundedCornerFrame extends FrameLayout {
    public RoundedCornerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth(), h = view.getHeight();
                // For a 200 by 80 view the radius is 40, so the short ends become full
                // semicircles.
                outline.setRoundRect(0, 0, w, h, Math.min(w, h) / 2f);
            }
        });
        setClipToOutline(true);
    }

    /**
     * Rounds the corners again after the content has changed.
     */
    public void updateCorners() {
        invalidateOutline();
        invalidate();
    }
}
