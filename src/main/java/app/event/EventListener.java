/*
 * Base of every subscriber: subclasses supply onEvent, and the cancelled flag switches a listener
 * off.
 */
package app.event;

/**
 * A subscriber of the service's events. The service calls onEvent for every event while the
 * listener is registered, and drops it once it is cancelled.
 */
public abstract class EventListener {
    /**
     * Volatile so that a cancel set on one thread is seen at once by the thread delivering events.
     */
    private volatile boolean cancelled = false;

    public abstract void onEvent(AppEvent event);

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
