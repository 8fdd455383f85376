/*
 * Delays autocomplete filtering until typing pauses, and can report when a search is running
 * through an optional ProgressBar and an optional SearchProcessor. Each performFiltering call
 * shows the bar, calls onSearchStarted and reschedules the real filtering through a Handler after
 * autoCompleteDelay milliseconds. When filtering completes, onFilterComplete hides the bar and
 * calls onSearchFinished before passing the count on. onSearchStarted fires on every keystroke,
 * but onSearchFinished fires only once per filtering that actually runs.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Реализует поисковое поле ввода с отложенным выполнением поиска и отображением состояния идет ли в данный момент
 * поиск данных, если используется внешняя ProgressBar
 */

public class CustomAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Delay in milliseconds before filtering runs; the default is 1000.
     */
    private int autoCompleteDelay = 1000;
    private ProgressBar progressBar;
    private SearchProcessor searchProcessor;
    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFilterComplete(int count) {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }

        if (searchProcessor !=null){
            searchProcessor.onSearchFinished();
        }

        super.onFilterComplete(count);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }

        if (searchProcessor != null){
            searchProcessor.onSearchStarted();
        }

        // Dropping the pending message means only the last text typed within the delay is
        // filtered. For example, three keystrokes 300 ms apart produce one filtering run, 1000 ms
        // after the third.
        handler.removeMessages(100);
        // Only the text travels in the message; the keyCode is not stored, so msg.arg1 keeps its
        // default 0.
        handler.sendMessageDelayed(handler.obtainMessage(100, text), autoCompleteDelay);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * handleMessage runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calling the superclass directly bypasses the override above, so the delayed
            // filtering does not schedule itself again.
            CustomAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public void setAutoCompleteDelay(int delay) {
        this.autoCompleteDelay = delay;
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setExternalSearchProcessor(SearchProcessor processor){
        this.searchProcessor = processor;
    }

    public interface SearchProcessor {
        public void onSearchStarted();
        public void onSearchFinished();
    }
}
