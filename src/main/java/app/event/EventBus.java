/*
 * Builds events and hands them to the service proxy's submitPacket, so posting code needs no
 * service reference.
 */
package app.event;

import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * Static shortcuts for posting: every event goes to the service, which hands it to all registered
 * listeners.
 */
public final class EventBus {
    /**
     * Private so the class is used only through its static methods.
     */
    private EventBus() {
    }

    public static void post(AppEvent event) {
        MaximaClientServiceProxy.getInstance().submitPacket(event);
    }

    public static void postEvent(int code) {
        post(new AppEvent(code));
    }

    /** Shows the text as a short message (a toast). */
    public static void postMessage(String message) {
        post(new AppEvent(EventTypes.MESSAGE, message));
    }
}
