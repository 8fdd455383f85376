/*
 * The contract of a queued job: TaskRunner checks isEnabled and isDisposed just before run, and
 * calls cancel for jobs that stop drops.
 */
package lib.task;

/**
 * A one-off task for TaskRunner.schedule. It is skipped when it is no longer enabled or already
 * disposed; tasks still queued when the runner stops are cancelled.
 */
public interface TaskCallback {

    void cancel();

    boolean isAlive();

    void run();

    /**
     * Among queued tasks, a higher priority runs first.
     */
    int getPriority();

    boolean isEnabled();

    boolean isDisposed();
}
