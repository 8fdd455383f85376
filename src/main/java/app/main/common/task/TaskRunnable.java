package app.main.common.task;

import lib.task.DelayedTask;

/**
 * Background work for TaskRunner.execute.
 */
public abstract class TaskRunnable extends DelayedTask {
}
