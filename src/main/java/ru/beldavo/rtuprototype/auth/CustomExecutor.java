/*
 * Thread pool that puts a time limit on each Task. Before a Task runs, beforeExecute schedules a
 * watchdog on a separate scheduled executor, due after the task's maximum execution time. If the
 * watchdog fires while the task is started but not finished, it interrupts the worker thread.
 * afterExecute cancels the watchdog and removes it from a map keyed by task id that all pool
 * threads share. Other runnables run without a watchdog.
 */
package ru.beldavo.rtuprototype.auth;

import android.util.SparseArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.beldavo.rtuprototype.common.RtuLog;

public class CustomExecutor extends ThreadPoolExecutor {

    private static final int DEFAULT_MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int DEFAULT_KEEPALIVE_TIMEOUT_MS = 1000;

    private final ScheduledThreadPoolExecutor mWatchdog;
    private final SparseArray<ScheduledFuture<Object>> mWatchdogFutures;

    public CustomExecutor() {
        // Core and maximum size are both the processor count, and the queue is unbounded, so the
        // pool never grows past core size. On 4 CPUs, at most 4 tasks run at once and the rest
        // wait in the queue.
        this(DEFAULT_MAX_POOL_SIZE,
                DEFAULT_MAX_POOL_SIZE,
                DEFAULT_KEEPALIVE_TIMEOUT_MS,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public CustomExecutor(int corePoolSize,
                          int maximumPoolSize,
                          long keepAliveTime,
                          TimeUnit unit,
                          BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mWatchdog = new ScheduledThreadPoolExecutor(0);
        // Sized for the maximum pool size, since one watchdog exists per running task.
        mWatchdogFutures = new SparseArray<ScheduledFuture<Object>>(maximumPoolSize);
    }

    @Override
    protected void beforeExecute(final Thread t, Runnable r) {
        if (r instanceof Task) {
            final Task task = (Task) r;
            ScheduledFuture<Object> f = mWatchdog.schedule(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Both flags are checked because the task may already have ended before
                    // afterExecute cancels this watchdog. In that case the same thread may be
                    // running another task, which must not be interrupted.
                    if (task.isStarted() && !task.isFinished()) {
                        t.interrupt();
                        RtuLog.e(
                                "Task with id " + task.getId()
                                        + " is not responding and will be interrupted");
                    }
                    return null;
                }
            }, task.getMaxExecutionTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            // pool threads share the futures map
            synchronized (mWatchdogFutures) {
                // Task ids come from Task's shared counter, so each running task has its own
                // entry.
                mWatchdogFutures.put(task.getId(), f);
            }
        } else {
            RtuLog.d("Warning: preparing to execute unmanaged task");
        }
    }

    @Override
    protected void afterExecute(Runnable r, final Throwable t) {
        if (r instanceof Task) {
            Task task = (Task) r;
            ScheduledFuture<Object> f;
            synchronized (mWatchdogFutures) {
                f = mWatchdogFutures.get(task.getId());
            }
            if (f != null) {
                // cancel(false) stops a pending watchdog and does not interrupt one that is
                // already running. If the watchdog has already fired, the call has no effect.
                f.cancel(false);
            }
            synchronized (mWatchdogFutures) {
                mWatchdogFutures.delete(task.getId());
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (mWatchdogFutures) {
            // Only the bookkeeping is cleared here. Under the library's default policy, watchdogs
            // already scheduled still fire after mWatchdog.shutdown(), and queued tasks in this
            // pool still run after super.shutdown().
            mWatchdogFutures.clear();
        }
        mWatchdog.shutdown();
        super.shutdown();
    }

}
