package app.event;

/**
 * Asks the activity to show the screen with the given id.
 */
public class OrderStateEvent extends AppEvent {
    private final int screenId;

    public OrderStateEvent(int screenId) {
        super(EventTypes.SHOW_SCREEN);
        this.screenId = screenId;
    }

    public int getScreenId() {
        return screenId;
    }
}
