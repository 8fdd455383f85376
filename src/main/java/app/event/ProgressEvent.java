/*
 * Shows or hides progress; the one-argument form passes a null message, so hiding needs no text.
 */
package app.event;

/**
 * Shows (with a message) or hides the activity's progress indicator.
 */
public class ProgressEvent extends AppEvent {
    public final boolean visible;
    public final String message;

    public ProgressEvent(boolean visible) {
        this(visible, null);
    }

    public ProgressEvent(boolean visible, String message) {
        super(EventTypes.PROGRESS);
        this.visible = visible;
        this.message = message;
    }
}
