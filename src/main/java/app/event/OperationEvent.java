/*
 * Reports an order operation's result as a numeric kind, a failure flag and a message; data stays
 * null.
 */
package app.event;

/**
 * The outcome of an order operation started by the service (2 = repeat an order, 3 = create it).
 */
public class OperationEvent extends AppEvent {
    public final int operation;
    public final boolean failed;
    public final String message;

    public OperationEvent(int operation, boolean failed, String message) {
        super(EventTypes.OPERATION);
        this.operation = operation;
        this.failed = failed;
        this.message = message;
    }
}
