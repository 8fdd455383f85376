/*
 * The contract of a periodic job that TaskRunner's tick polls; its period is in milliseconds, and
 * it is removed once disposed.
 */
package lib.client.common.task;

/**
 * A task that TaskRunner.schedule runs every getPeriod() milliseconds while it is repeatable,
 * until it is disposed.
 */
public interface TimerTask {

    boolean isRepeatable();

    void run();

    int getPeriod();

    boolean isDisposed();
}
