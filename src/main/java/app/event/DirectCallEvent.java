/*
 * Reports a callback request's outcome; success and offerCall are separate flags, and phone is the
 * number to dial when a call is offered.
 */
package app.event;

/**
 * The outcome of a callback request; with offerCall the user may dial phone.
 */
public class DirectCallEvent extends AppEvent {
    public final boolean success;
    public final boolean offerCall;
    public final String message;
    public final String phone;

    public DirectCallEvent(boolean success, boolean offerCall, String message, String phone) {
        super(EventTypes.DIRECT_CALL);
        this.success = success;
        this.offerCall = offerCall;
        this.message = message;
        this.phone = phone;
    }
}
