/*
 * Adds to TimerTask a run-now request that TaskRunner polls with isRunning and clears with onStop.
 */
package lib.client.common.task;

/**
 * A timer task that can ask to run at once: while isRunning() is true, TaskRunner calls onStop()
 * to take the request and runs the task without waiting for its period.
 */
public interface ScheduledTask extends TimerTask {

    void onStop();

    boolean isRunning();
}
