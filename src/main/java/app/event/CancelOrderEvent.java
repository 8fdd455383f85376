package app.event;

/**
 * The outcome of cancelling an order: value is true when the order was cancelled, message is the
 * server's text.
 */
public class CancelOrderEvent extends AppEvent {
    public final long requestId;
    public final boolean value;
    public final String message;

    public CancelOrderEvent(long requestId, boolean value, String message) {
        super(EventTypes.CANCEL_ORDER);
        this.requestId = requestId;
        this.value = value;
        this.message = message;
    }
}
