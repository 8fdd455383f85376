/*
 * Records a finished request's outcome and the time it was queued; the constructor taking a
 * message marks it failed, and the other leaves it a success.
 */
package app.net;

public class PendingCallback {
    public boolean failed = false;
    public HttpRequest request;
    public String message;
    public long timestamp;

    public PendingCallback(long ts, HttpRequest request) {
        timestamp = ts;
        this.request = request;
    }

    public PendingCallback(long ts, String txt, HttpRequest request) {
        this(ts, request);
        failed = true;
        message = txt;
    }
}
