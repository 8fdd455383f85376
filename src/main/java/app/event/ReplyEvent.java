/*
 * Answers a request by id; the short constructor builds a successful reply, so through it failed
 * is false and errorMessage is null.
 */
package app.event;

/**
 * The service's reply to a request made with an id: data holds the reply (or the request's
 * context); a failed reply carries its error text.
 */
public class ReplyEvent extends AppEvent {
    public final long requestId;
    public final boolean failed;
    public final String errorMessage;

    public ReplyEvent(long requestId, Object data) {
        this(requestId, data, false, null);
    }

    public ReplyEvent(long requestId, Object data, boolean failed, String errorMessage) {
        super(EventTypes.REPLY, data);
        this.requestId = requestId;
        this.failed = failed;
        this.errorMessage = errorMessage;
    }
}
