/*
 * Carries a location request's type as a read-only int; the one-argument form leaves data null,
 * for a type that needs no point.
 */
package app.event;

/**
 * A location request of the screens: type 1 asks for the current location, type 2 carries a point
 * to geocode in data.
 */
public class RequestEvent extends AppEvent {
    private final int type;

    public RequestEvent(int type) {
        this(type, null);
    }

    public RequestEvent(int type, Object data) {
        super(EventTypes.REQUEST, data);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
