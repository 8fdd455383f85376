/*
 * Pairs a geocoding outcome with the id of the request it answers; the address travels in data as
 * a plain Object.
 */
package app.event;

/**
 * The result of geocoding a location: status 0 means no address was found, otherwise data holds
 * the Address.
 */
public class GeocodeEvent extends AppEvent {
    private final long requestId;
    private final int status;

    public GeocodeEvent(long requestId, int status, Object address) {
        super(EventTypes.GEOCODE, address);
        this.requestId = requestId;
        this.status = status;
    }

    public long getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }
}
