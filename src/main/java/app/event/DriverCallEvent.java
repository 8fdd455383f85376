/*
 * Reports the outcome of asking the driver to call, with the server's message; unlike
 * DirectCallEvent it carries no phone number.
 */
package app.event;

/**
 * The outcome of asking the driver to call; with offerCall the user may dial the driver.
 */
public class DriverCallEvent extends AppEvent {
    public final boolean success;
    public final boolean offerCall;
    public final String message;

    public DriverCallEvent(boolean success, boolean offerCall, String message) {
        super(EventTypes.DRIVER_CALL);
        this.success = success;
        this.offerCall = offerCall;
        this.message = message;
    }
}
