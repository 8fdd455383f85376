/*
 * A TextView that draws a straight line from its top-left corner to its bottom-right corner across
 * the text. Each of the three constructors calls initPaints, which builds an anti-aliased paint
 * from a colour resource and a dimension resource.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Текстовое поле, перечёркнутое диагональной линией
 */

public class DiagonalLineView extends TextView {

    private Paint linePaint;
    private int lineColor;

    public DiagonalLineView(Context context) {
        super(context);

        initPaints(context);
    }

    public DiagonalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    public DiagonalLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints(context);
    }

    private void initPaints(Context context) {
        Resources res = context.getResources();

        // The single-argument getColor resolves the colour without applying a theme.
        lineColor = res.getColor(R.color.common_foreground_color);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        // getDimension returns the stroke width converted to pixels.
        linePaint.setStrokeWidth(res.getDimension(R.dimen.diagonal_line_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first, so the line lands on top of it.
        super.onDraw(canvas);
        canvas.drawLine(0, 0, getWidth(), getHeight(), linePaint);
    }
}
