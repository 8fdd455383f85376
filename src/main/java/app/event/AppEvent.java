/*
 * Base of every event: code is fixed at construction, while data stays public and may be replaced
 * after posting.
 */
package app.event;

/**
 * One message from the service to its listeners (the screens, the screen stack, the activity's
 * handler): an event code (see EventTypes) and an optional payload. Subclasses carry the fields of
 * one code.
 */
public class AppEvent {
    public final int code;
    public Object data;

    public AppEvent(int code) {
        this(code, null);
    }

    public AppEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }
}
