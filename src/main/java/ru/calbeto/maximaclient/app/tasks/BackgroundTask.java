/*
 * Polls the system's connectivity state on a background runner until an active network reports
 * connected. It then hands control back through the listener so the connection can be restarted.
 * The loop sleeps between checks, so interrupting the thread ends the wait early and skips the
 * restart request.
 */
package ru.calbeto.maximaclient.app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.event.AppEvent;
import app.main.common.task.TaskRunnable;

/**
 * Run after the connection gave up for want of a network: waits until a network is connected
 * again, checking every CHECK_INTERVAL_MS, then asks the listener to restart the connection. It
 * ends without a restart when the runner stops.
 */
public class BackgroundTask extends TaskRunnable {

    public interface Listener {
        void onRestartRequired();

        void onEvent(AppEvent event);
    }

    static final long CHECK_INTERVAL_MS = 5000;

    private final Context context;
    private final Listener listener;

    public BackgroundTask(Context context, Listener listener) {
        // Keeps the application context when there is one, so a task that may wait for a long time
        // does not hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    @Override
    protected void run() {
        try {
            // The state is checked before the first sleep, so a network that is already connected
            // leads to the restart at once.
            while (!isNetworkConnected()) {
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            return;
        }
        listener.onRestartRequired();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // disconnected, which keeps the loop waiting.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
