/*
 * Turns horizontal drags over a container into stepping through a list of strings shown in three
 * TextViews: the current item and its two neighbours, which sit one container width to each side
 * while a finger is down. onTouch must receive the whole gesture. ACTION_DOWN starts tracking, and
 * ACTION_MOVE slides the views and may change which items they show. ACTION_UP, ACTION_OUTSIDE or
 * ACTION_CANCEL commit the new index, notify the listener and reset the views. Dragging right
 * moves towards earlier items and dragging left towards later ones.
 */
package app.ui.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Vector;

public class SwipeSelector {
    public View container;
    /**
     * Multiplies the drag distance, so values above 1 step through items with shorter drags.
     */
    public float scale = 1.0f;
    public OnSelectListener listener;
    TextView previousView;
    TextView currentView;
    TextView nextView;
    float startX;
    int width = 0;
    FrameLayout.LayoutParams params = null;
    TextView label;
    /**
     * Optional texts parallel to items, shown in label for the same index.
     */
    Vector<String> values;
    Vector<String> items;
    int index;
    boolean tracking;
    /**
     * Whole widths dragged at the last text change; compared so the texts are reset only when the
     * step count changes.
     */
    int lastStep = 0;
    /**
     * -1, 0 or 1; set in ACTION_MOVE when the partial drag passes half a width, and added to
     * pendingIndex when the finger lifts.
     */
    int direction = 0;
    /**
     * Index the views currently show during a drag.
     */
    int pendingIndex = 0;

    public SwipeSelector(View container, TextView previous, TextView current, TextView next, Vector<String> items, int index) {
        this.container = container;
        previousView = previous;
        currentView = current;
        nextView = next;
        this.items = items;
        this.index = index;
    }

    private void updateLabel(int index) {
        if (label != null && values != null && values.size() > 0) {
            label.setText(values.elementAt(index));
        } else if (label != null) {
            label.setText("");
        }
    }

    /**
     * At either end of the list the missing neighbour is left blank.
     */
    private void refreshViews() {
        previousView.setText(index == 0 ? "" : items.elementAt(index - 1));
        currentView.setText(items.elementAt(index));
        updateLabel(index);
        nextView.setText(index == items.size() - 1 ? "" : items.elementAt(index + 1));
    }

    /**
     * Caches the container width on first use, together with layout params of that width for the
     * neighbour views.
     */
    void ensureWidth() {
        if (width == 0) {
            width = container.getWidth();
            params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                tracking = true;
                startX = event.getX();
                ensureWidth();
                previousView.setVisibility(View.VISIBLE);
                previousView.setLayoutParams(params);
                previousView.setTranslationX(-width);

                nextView.setVisibility(View.VISIBLE);
                nextView.setLayoutParams(params);
                nextView.setTranslationX(width);

                direction = 0;
                // Each gesture starts from the committed index with no pending half-step.
                pendingIndex = index;
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // End events without a preceding ACTION_DOWN are ignored.
                if (!tracking) {
                    break;
                }
                previousView.setVisibility(View.GONE);
                nextView.setVisibility(View.GONE);
                tracking = false;

                // normalize index
                index = Math.max(0, Math.min(pendingIndex + ((direction > 0) && (pendingIndex >= items.size()-1) ? 0 : ((direction < 0) && (pendingIndex <= 0) ? 0 : direction)), items.size()-1));
                if (index >= items.size()) {
                    index = items.size() - 1;
                } else if (index <= 0) {
                    index = 0;
                }
                if (listener != null) {
                    // The listener fires on every committed gesture, even when the index did not
                    // change.
                    listener.onSelected(items.elementAt(index), index);
                }
                refreshViews();
                lastStep = 0;
                direction = 0;
                pendingIndex = 0;
                previousView.setTranslationX(0);
                currentView.setTranslationX(0);
                nextView.setTranslationX(0);
                if (width == 0) {
                    width = container.getWidth();
                    params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                // After the gesture the neighbours collapse to zero width and the current view
                // takes the full width.
                previousView.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
                currentView.setLayoutParams(params);
                nextView.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                ensureWidth();
                final float newX = event.getX();
                float diffX = (newX - startX) * scale;
                // Whole container widths dragged, truncated toward zero: with width 400 and scale
                // 1, a drag of 900 px gives 2 and one of -900 px gives -2.
                int diffSteps = ((int) diffX / width);
                // Texts change only when more than one width has been dragged, the step count
                // differs from the last one applied, and its size is below items.size() - 1. A
                // target outside the list leaves the texts as they were.
                if (Math.abs(diffX) > width && lastStep != diffSteps && Math.abs(diffSteps) < items.size() - 1) {
                    int idx = index - diffSteps;
                    if (idx >= 0 && idx <= items.size() - 1) {
                        previousView.setText(idx == 0 ? "" : items.elementAt(idx - 1));
                        currentView.setText(items.elementAt(idx));
                        updateLabel(idx);
                        nextView.setText(idx == items.size() - 1 ? "" : items.elementAt(idx + 1));
                        lastStep = diffSteps;
                        pendingIndex = idx;
                    }
                }
                // The leftover drag within the current step, e.g. 900 - 2 * 400 = 100, slides the
                // current view and brings in the neighbour on that side. Past half a width (200
                // here), the release will step one more item.
                float finalShift = diffX - (diffSteps * width);
                if (finalShift > 0) {
                    currentView.setTranslationX(finalShift);
                    previousView.setTranslationX((-width + (int) finalShift));
                    if (finalShift > width / 2) {
                        direction = -1;
                    } else {
                        direction = 0;
                    }
                } else if (finalShift < 0) {
                    currentView.setTranslationX((int) finalShift);
                    nextView.setTranslationX((width + (int) finalShift));
                    if (finalShift < -width / 2) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                break;
        }
        // Returns false for every event.
        return false;
    }

    public interface OnSelectListener {
        void onSelected(String value, int index);
    }
}
