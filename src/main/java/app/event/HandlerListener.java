/*
 * Forwards every event to an Android Handler, so the event is handled on that handler's thread
 * rather than the caller's.
 */
package app.event;

import android.os.Handler;

/**
 * The listener of an activity: each event is handed to the activity's Handler as the obj of a
 * message with what = 0.
 */
public class HandlerListener extends EventListener {
    private final Handler handler;

    public HandlerListener(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onEvent(AppEvent event) {
        // obtainMessage takes a message from the pool; sendMessage queues it and returns without
        // waiting for it to be handled.
        handler.sendMessage(handler.obtainMessage(0, event));
    }
}
