/*
 * A singleton scheduler over a four-thread ScheduledExecutorService. A fixed-delay tick walks the
 * timer list, running each task that is due or has a pending request, then hands the best waiting
 * serial entry to a worker unless one is still running. Delayed and parallel work goes straight to
 * the executor. All one-off work ends in runOnce, which logs failures and counts busy down. After
 * stop, the next submission builds a fresh executor.
 */
package lib.task;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.main.common.task.TaskRunnable;
import common.log.Logger;
import lib.client.common.task.ScheduledTask;
import lib.client.common.task.TimerTask;

/**
 * Runs the app's background work on a small pool of threads: timer tasks (checked every TICK_MS),
 * one-off delayed tasks, tasks in parallel, and a serial queue that runs one task at a time. The
 * runner starts when it is first given work or by start(); stop() drops all work.
 */
public final class TaskRunner {

    static final long TICK_MS = 100;
    private static final TaskRunner instance = new TaskRunner();

    private ScheduledExecutorService executor;
    private final Vector<TimerEntry> timers = new Vector<TimerEntry>();
    private final Vector<QueueEntry> queue = new Vector<QueueEntry>();
    private final AtomicInteger busy = new AtomicInteger();
    private boolean serialRunning = false;
    /**
     * Orders serial entries of equal priority; a first submission takes the negated value so that
     * it sorts ahead.
     */
    private long sequence = 0;

    public static TaskRunner getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(4);
            // With a fixed delay, each tick starts TICK_MS after the previous one ends, so slow
            // timer tasks stretch the interval instead of overlapping.
            executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Running work is interrupted; scheduled timer tasks get onStop(), queued callbacks cancel().
     */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts running work and drops pending delayed and parallel tasks
            // without running them.
            executor.shutdownNow();
            executor = null;
        }
        for (TimerEntry entry : timers) {
            if (entry.task instanceof ScheduledTask) {
                ((ScheduledTask) entry.task).onStop();
            }
        }
        timers.clear();
        for (QueueEntry entry : queue) {
            if (entry.callback != null) {
                entry.callback.cancel();
            }
        }
        queue.clear();
        serialRunning = false;
        // busy is zeroed because the dropped tasks never reach the decrement in runOnce.
        busy.set(0);
    }

    /**
     * True while one-off work is waiting or running; timer tasks don't count.
     */
    public boolean isBusy() {
        return busy.get() > 0;
    }

    /**
     * With immediate the first run comes at once, otherwise after one period.
     */
    public synchronized void schedule(TimerTask task, boolean immediate) {
        // A nextRun of 0 is always in the past, so the next tick runs the task; otherwise a 60000
        // ms period submitted at time T first runs on the first tick at or after T+60000.
        timers.add(new TimerEntry(task, immediate ? 0 : System.currentTimeMillis() + task.getPeriod()));
        start();
    }

    public synchronized void schedule(final DelayedTask task) {
        start();
        busy.incrementAndGet();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                runOnce(task, null);
            }
        }, task.getDelay(), TimeUnit.MILLISECONDS);
    }

    /**
     * parallel runs the task on a thread of its own at once; otherwise it waits in the serial
     * queue, at its head when first.
     */
    public synchronized void execute(TaskRunnable task, boolean parallel, boolean first) {
        submit(new QueueEntry(task, null, 0), parallel, first);
    }

    public synchronized void schedule(TaskCallback task, boolean parallel, boolean first) {
        submit(new QueueEntry(null, task, task.getPriority()), parallel, first);
    }

    private void submit(final QueueEntry entry, boolean parallel, boolean first) {
        start();
        busy.incrementAndGet();
        if (parallel) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runOnce(entry.task, entry.callback);
                }
            });
        } else {
            // For example, ordinary submissions get 1, 2, 3, and a following first submission gets
            // -4 and runs ahead of them at equal priority. Two first submissions run newest first:
            // -5 before -4.
            entry.order = first ? -(++sequence) : ++sequence;
            queue.add(entry);
        }
    }

    /**
     * A callback that is disabled or disposed by the time its turn comes is dropped without
     * cancel.
     */
    private void runOnce(DelayedTask task, TaskCallback callback) {
        try {
            if (task != null) {
                task.run();
            } else if (callback.isEnabled() && !callback.isDisposed()) {
                callback.run();
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // The guard keeps busy from going below zero when stop reset it while this task was
            // running.
            if (busy.get() > 0) {
                busy.decrementAndGet();
            }
        }
    }

    private void tick() {
        // Catching here matters: an exception escaping a scheduleWithFixedDelay task suppresses
        // every later tick.
        try {
            runTimers();
            startNextQueued();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void runTimers() {
        TimerEntry[] entries;
        synchronized (this) {
            entries = timers.toArray(new TimerEntry[0]);
        }
        for (TimerEntry entry : entries) {
            TimerTask task = entry.task;
            try {
                if (task.isDisposed()) {
                    timers.remove(entry);
                    continue;
                }
                // A pending request is acknowledged with onStop and then run whatever nextRun
                // says, so each request causes one run.
                boolean asked = task instanceof ScheduledTask && ((ScheduledTask) task).isRunning();
                if (asked) {
                    ((ScheduledTask) task).onStop();
                }
                if (!asked && System.currentTimeMillis() < entry.nextRun) {
                    continue;
                }
                task.run();
                if (task.isRepeatable()) {
                    // The period counts from the end of the run: a 5000 ms task that takes 300 ms
                    // runs about every 5.3 s.
                    entry.nextRun = System.currentTimeMillis() + task.getPeriod();
                } else {
                    timers.remove(entry);
                }
            } catch (Exception e) {
                // A failed task stays in the list with its old nextRun, so it is retried on the
                // next tick; the other tasks still run.
                Logger.logException(e);
            }
        }
    }

    private synchronized void startNextQueued() {
        if (serialRunning || queue.isEmpty() || executor == null) {
            return;
        }
        QueueEntry next = queue.get(0);
        for (QueueEntry entry : queue) {
            // The highest priority wins, and a tie goes to the lowest order: priority 5 at order 3
            // beats priority 1 at order 2.
            if (entry.priority > next.priority || (entry.priority == next.priority && entry.order < next.order)) {
                next = entry;
            }
        }
        queue.remove(next);
        serialRunning = true;
        final QueueEntry entry = next;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnce(entry.task, entry.callback);
                } finally {
                    // Cleared in finally, under the lock, so even an Error doesn't stall the
                    // queue; the next entry starts on a later tick.
                    synchronized (TaskRunner.this) {
                        serialRunning = false;
                    }
                }
            }
        });
    }

    private static final class TimerEntry {
        final TimerTask task;
        long nextRun;

        TimerEntry(TimerTask task, long nextRun) {
            this.task = task;
            this.nextRun = nextRun;
        }
    }

    private static final class QueueEntry {
        final DelayedTask task;
        final TaskCallback callback;
        final int priority;
        long order;

        QueueEntry(DelayedTask task, TaskCallback callback, int priority) {
            this.task = task;
            this.callback = callback;
            this.priority = priority;
        }
    }
}
