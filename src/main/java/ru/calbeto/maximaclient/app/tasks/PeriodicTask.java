/*
 * Turns a TimerTask into a base class whose subclasses supply only runTask. The task always
 * reports itself repeatable and never reports itself disposed.
 */
package ru.calbeto.maximaclient.app.tasks;

import lib.client.common.task.TimerTask;

/**
 * A timer task that runs runTask() every getPeriod() milliseconds for as long as the runner runs.
 */
public abstract class PeriodicTask implements TimerTask {

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void run() {
        runTask();
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    protected abstract void runTask();
}
