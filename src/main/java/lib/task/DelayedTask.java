/*
 * One-shot work for TaskRunner; subclasses supply run and may override getDelay, which is zero by
 * default.
 */
package lib.task;

/**
 * Work that TaskRunner runs once on a worker thread, getDelay() milliseconds after it is handed
 * over.
 */
public abstract class DelayedTask {

    public int getDelay() {
        return 0;
    }

    protected abstract void run();
}
