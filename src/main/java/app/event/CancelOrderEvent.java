/*
 * Reports a cancellation outcome under the cancel-order code; requestId ties it to the request
 * that started it.
 */
package app.event;

/**
 * The outcome of cancelling an order: cancelled is true when the order was cancelled, message
 * is the server's text.
 */
public class CancelOrderEvent extends AppEvent {
    public final long requestId;
    public final boolean cancelled;
    public final String message;

    public CancelOrderEvent(long requestId, boolean cancelled, String message) {
        super(EventTypes.CANCEL_ORDER);
        this.requestId = requestId;
        this.cancelled = cancelled;
        this.message = message;
    }
}
