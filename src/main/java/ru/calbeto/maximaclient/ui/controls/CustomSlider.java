/*
 * Draws a horizontal row of dots joined by a line, one dot per entry in intervals, with a
 * draggable thumb drawable and, optionally, the selected label above it. The constructor reads
 * styled attributes, builds the paints, then installs a fixed 32-entry label list and position 15.
 * onMeasure sets stepSize, centerX and measuredWidth, which onDraw and onTouchEvent both depend
 * on. A drag tracks the finger in pendingPosition and reports each change through
 * onPreviewChanged; lifting the finger commits the value to position and calls onPositionChanged.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.calbeto.maximaclient.org11400.disp2.R;

public class CustomSlider extends View {

    private String[] intervals;
    private int intervalCount;
    /**
     * True only from an ACTION_DOWN that lands on the thumb until the next UP, CANCEL or OUTSIDE
     * event.
     */
    boolean dragging;

    Drawable thumb;
    int thumbHeight;
    float thumbWidth;

    int lineColor;

    private float centerX;
    float strokeWidth;
    float dotRadius;

    int textColor;
    float textSize;
    float labelSpacing = 5;
    float textHeight;

    /**
     * position is the committed index; pendingPosition is the index under the finger while
     * dragging.
     */
    int position;
    int pendingPosition;
    boolean showLabels;

    /**
     * Width from the last onMeasure, used to centre the label and to limit where the line ends.
     */
    int measuredWidth;

    Paint linePaint;
    Paint textPaint;

    /**
     * Pixel distance between neighbouring dots, computed in onMeasure.
     */
    private float stepSize;

    // Позиция нажатия
    private float touchX;
    /**
     * X of the touch-down event; touchX minus touchStartX is the drag offset.
     */
    private float touchStartX;

    SliderListener listener;


    public CustomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            //Читаем все свойства на XML
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSlider);
            thumb = a.getDrawable(R.styleable.CustomSlider_sliderThumb);
            thumbHeight = thumb.getIntrinsicHeight();
            thumbWidth = thumb.getIntrinsicWidth();
            lineColor = a.getColor(R.styleable.CustomSlider_sliderLineColor, Color.TRANSPARENT);
            strokeWidth = a.getDimension(R.styleable.CustomSlider_sliderStrokeWidth, 0.0f);
            dotRadius = a.getDimension(R.styleable.CustomSlider_sliderDotRadius, 0.0f);
            textColor = a.getColor(R.styleable.CustomSlider_sliderTextColor, Color.BLACK);
            textSize = a.getDimension(R.styleable.CustomSlider_sliderTextSize, 30f);
            showLabels = a.getBoolean(R.styleable.CustomSlider_sliderShowLabels, false);
            a.recycle();
        } catch (Exception e) {
            // A failure while reading attributes is only logged; any field not yet assigned keeps
            // its Java default, and the paints below are built from those values.
            e.printStackTrace();
        }

        //Поверхность для рисования линии, кругов и ползунка
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);
        //Поверхность для рисования текста
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        //Типовая высота строки
        textHeight = Math.abs(fm.ascent) + Math.abs(fm.descent);

        // This local array shadows the field; setIntervals stores it, so indexes 0 to 31 are valid
        // and setPosition(15) lands inside that range.
        String[] intervals = {
                "Первый" ,"Второй", "Третий", "Первый" ,"Второй", "Третий", "Первый" ,"Второй", "Третий",
                "Первый" ,"Второй", "Третий", "Первый" ,"Второй", "Третий", "Первый" ,"Второй", "Третий",
                "Первый" ,"Второй", "Третий", "Второй", "Третий", "Первый" ,
                "Второй", "Третий", "Первый" ,"Второй", "Третий", "Первый" ,"Второй", "Третий"};

        setIntervals(intervals);
        setPosition(15);
    }

    public int getCurrentPosition( ) {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While dragging, the label shows the index the thumb would snap to rather than the
        // committed one.
        final int currentDisplayPosition = dragging ? pendingPosition : position;

        if (showLabels) {
            final String selection = intervals[currentDisplayPosition];
            Rect bounds = new Rect();
            textPaint.getTextBounds(selection, 0, selection.length(), bounds);
            float textWidth = Math.abs(bounds.left + bounds.width());
            canvas.drawText(selection,(measuredWidth - textWidth) / 2, textHeight, textPaint);
        }

        final float touchOffset = dragging ? (touchX - touchStartX) : 0;

        final float centerLineWidth = (intervalCount - 1) * stepSize;
        final float centerLineStart = this.centerX - (centerLineWidth / 2);
        final float centerLineEnd = this.centerX + (centerLineWidth / 2);

        // The thumb follows the committed position plus the raw finger offset, so it slides
        // smoothly rather than snapping. With centerX 330, line width 620, stepSize 20, position
        // 15 and thumbWidth 40, thumbX is 330-310+300-20 = 300, which centres the thumb on dot 15
        // at x 320.
        float thumbX = this.centerX - (centerLineWidth / 2) + (stepSize * position) + touchOffset - (thumbWidth / 2);
        final float thumbXMin = (centerLineStart - (thumbWidth / 2));
        final float thumbXMax = (centerLineEnd - (thumbWidth / 2));
        // The vertical middle of the thumb, pushed down by the label height and spacing when
        // labels are shown.
        final int linePosY = (showLabels ? thumbHeight / 2 + (int) (textHeight + labelSpacing) : thumbHeight / 2);

        if (thumbX < thumbXMin) {
            thumbX = thumbXMin;
        } else if (thumbX > thumbXMax){
            thumbX = thumbXMax;
        }

        //Круги
        for (int i = 0; i < intervalCount; ++i) {
            canvas.drawCircle(i * stepSize + centerLineStart, linePosY, this.dotRadius, linePaint);
        }
        //Линия
        final float lineYPos = linePosY;
        // The line's right end is capped at half a thumb from the right edge.
        canvas.drawLine(this.centerX - (centerLineWidth / 2), lineYPos, Math.min(measuredWidth - (thumbWidth / 2), this.centerX + (centerLineWidth / 2)), lineYPos, linePaint);

        //Ползунок
        int tmpThumbPosY = 0;
        if (showLabels) {
            tmpThumbPosY += (labelSpacing + textHeight);
        }

        // These bounds are also the hit area for the next ACTION_DOWN, so before the first draw
        // the thumb's bounds are empty and no touch hits it.
        thumb.setBounds((int) thumbX, tmpThumbPosY, (int) (thumbX + thumbWidth), thumbHeight + tmpThumbPosY);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width spaces the dots half a thumb apart: 40 + 31 × 20 = 660 px for 32
        // intervals and a 40 px thumb. With one interval or none, the factor 1 gives 60 px.
        int width = (int) Math.max(thumbWidth, thumbWidth + (intervalCount <= 1 ? 1 : intervalCount - 1) * 0.5 * thumbWidth);
        if (showLabels) {
            Rect bounds = new Rect();
            // The current label can widen the view if its text is wider than the dot row.
            final String selection = intervals[position];
            textPaint.getTextBounds(selection, 0, selection.length(), bounds);
            final float textWidth = Math.abs(bounds.left+bounds.width());
            width = Math.max((int) textWidth, width);
        }
        int height = (int)(thumbHeight + (showLabels ? (labelSpacing + textHeight) : 0));

        //Обработываем значения полученные от родительского view
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the preferred size, and UNSPECIFIED keeps
        // the preferred size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        // The dots spread so that half a thumb is left at each end: (660 - 40) / 31 = 20. The
        // inner max avoids dividing by zero for 0 or 1 interval; the outer max keeps the step
        // non-negative when the width is smaller than the thumb.
        stepSize = Math.max(0, (width - thumbWidth) / Math.max(intervalCount - 1, 1));

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        measuredWidth = width;
        // width / 2 is integer division before widening to float, so a width of 661 gives 330.
        centerX = width / 2;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean hit = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                final Rect thumbBounds = thumb.getBounds();
                // The hit test uses the thumb bounds stored by the last onDraw.
                hit = (thumbBounds.contains((int)event.getX(), (int)event.getY()));
                dragging = hit;
                //На случай, когда реальное значение и значение изменяемое на данный момент отличаются
                pendingPosition = position;
                if (hit) {
                    touchX = touchStartX = event.getX();
                    thumb.setState(PRESSED_STATE_SET);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    touchX = event.getX();
                    // The finger's position measured from the left edge. The line starts at
                    // thumbWidth/2 because (intervalCount-1)*stepSize equals width - thumbWidth,
                    // which keeps this matching onDraw.
                    final float pendingPixelPosition = this.thumbWidth / 2 + (stepSize * position) + (touchX - touchStartX);
                    int newPos = 0;
                    // Picks the dot whose half-step window [thumbWidth/2+(i-0.5)·step,
                    // thumbWidth/2+(i+0.5)·step) holds the finger. With thumbWidth 40, step 20 and
                    // position 15, the start is 320; dragging +25 gives 345, which falls in window
                    // [330, 350) and selects index 16.
                    for (int i = 0; i < intervalCount; ++i) {
                        if ((this.thumbWidth / 2 + (i + 0.5f) * stepSize) > pendingPixelPosition &&
                                (this.thumbWidth / 2 + (i - 0.5f) * stepSize) <= pendingPixelPosition) {
                            newPos = i;
                            break;
                        }
                    }

                    //Нулевое значение -- недостоверно, в этом случае оно должно быть определенно ниже.
                    if (newPos == 0 && pendingPixelPosition >=  this.thumbWidth / 2 + (intervalCount - 0.5f) * stepSize) {
                        newPos = intervalCount - 1;
                    }

                    // The preview callback fires only when the snapped index changes, not on every
                    // move.
                    if (newPos != pendingPosition) {
                        pendingPosition = newPos;
                        if (listener != null) {
                            listener.onPreviewChanged(this, newPos, intervals[pendingPosition]);
                        }
                    }
                    hit = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    thumb.setState(EMPTY_STATE_SET);

                    // Если новая позиция отличается, примените его
                    if (position != pendingPosition) {
                        final int old = position;
                        final int nu = pendingPosition;
                        final SliderListener listener = this.listener;
                        position = pendingPosition;
                        if (listener != null) {
                            listener.onPositionChanged(this, old, nu);
                        }
                        requestLayout();
                    }
                    hit = true;
                }
                break;
            // Cancel and outside events discard the pending index without committing it, then fall
            // through to default.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (dragging) {
                    dragging = false;
                    thumb.setState(EMPTY_STATE_SET);
                    hit = true;
                }
            default:
                break;
        }

        // Handled events redraw the view and are consumed; all other events go to View's default
        // handling.
        if (hit) {
            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    // Слушатель изменения позиции ползунка
    public interface SliderListener {
        /**
         * Receives the previous and new committed index.
         */
        public void onPositionChanged(CustomSlider sender, int old, int nu);
        /**
         * Receives the pending index and its label during a drag.
         */
        public void onPreviewChanged(CustomSlider sender, int pos, String val);
    }

    public void setIntervals(String[] intervals) {
        this.intervals = intervals;
        // A null array gives a count of 0; position is not adjusted and no new layout is requested
        // here.
        this.intervalCount = intervals == null ? 0 : intervals.length;
    }

    /**
     * The listener is notified on every call, even when pos equals the current position, and the
     * view is not invalidated.
     */
    public void setPosition(int pos) {
        final int old = position;
        final int nu = pos;
        position = pos;
        if (listener != null) {
            listener.onPositionChanged(this, old, nu);
        }
    }

    public final void setSliderListener(final SliderListener listener){
        this.listener = listener;
    }
}
