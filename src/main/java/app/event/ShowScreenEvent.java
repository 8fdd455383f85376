/*
 * Keeps the screen id in a private final field read through getScreenId; data stays null.
 */
package app.event;

/**
 * Asks the activity to show the screen with the given id.
 */
public class ShowScreenEvent extends AppEvent {
    private final int screenId;

    public ShowScreenEvent(int screenId) {
        super(EventTypes.SHOW_SCREEN);
        this.screenId = screenId;
    }

    public int getScreenId() {
        return screenId;
    }
}
