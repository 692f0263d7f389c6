/*
 * Base runnable for one API call, meant to run on CustomExecutor. Each instance gets a unique id
 * from a process-wide counter and a time limit, 30 seconds by default, that the executor's
 * watchdog enforces. run calls processTask, reports success or failure to the listener with the
 * wrapped call, then drops the listener. The started and finished flags are volatile so the
 * watchdog thread sees them. WrappedApiCall forwards to an inner call so that tasks can use its
 * protected result and error helpers.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Represents task ({@link ApiCall} is atomic 'virtual' task).
 * Should be used with {@link CustomExecutor}
 */
public abstract class Task implements Runnable {

    public interface TaskListener {
        void onTaskSucceed(ApiCall apiCall, Task task);

        void onTaskFailed(ApiCall apiCall, Task task);
    }

    private static final int DEFAULT_MAX_EXECUTION_TIME_MS = 30000; // 30 seconds
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);

    /**
     * incrementAndGet is atomic, so the first task gets id 1 and ids stay distinct across threads.
     */
    private final int mId = ID_COUNTER.incrementAndGet();
    private final long mMaxExecutionTime;

    protected final WrappedApiCall<? extends AbstractApiCall> mApiCall;

    private volatile boolean mIsStarted;
    private volatile boolean mIsFinished;

    private TaskListener mListener;

    protected Task(WrappedApiCall apiCall) {
        this(apiCall, DEFAULT_MAX_EXECUTION_TIME_MS, TimeUnit.MILLISECONDS);
    }

    protected Task(WrappedApiCall apiCall, long maxExecutionTime, TimeUnit timeunit) {
        mApiCall = apiCall;
        // A null unit is treated as milliseconds.
        timeunit = (timeunit == null) ? TimeUnit.MILLISECONDS : timeunit;
        // Stored in milliseconds. For example, 5 SECONDS becomes 5000, and a value too large
        // saturates at Long.MAX_VALUE.
        mMaxExecutionTime = TimeUnit.MILLISECONDS.convert(maxExecutionTime, timeunit);
        mIsStarted = false;
        mIsFinished = false;
    }

    public int getId() {
        return mId;
    }

    public long getMaxExecutionTime(TimeUnit timeUnit) {
        timeUnit = (timeUnit == null) ? TimeUnit.MILLISECONDS : timeUnit;
        // Conversion truncates. For example, the default 30000 ms becomes 30 in SECONDS and 0 in
        // MINUTES.
        return timeUnit.convert(mMaxExecutionTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return <code>true</code> if running task has been started its execution;
     * <code>false</code> is returned for queued tasks.
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean isAgnosticMode() {
        return mApiCall.isAgnosticMode();
    }

    public void setTaskListener(TaskListener listener) {
        mListener = listener;
    }

    @Override
    public final void run() {
        // A repeat call on a task that has already started only logs and does nothing else.
        if (mIsStarted) {
            RtuLog.d("Task with id " + mId + " is already started");
        } else {
            mIsStarted = true;
            try {
                processTask();
                if (mListener != null) {
                    mListener.onTaskSucceed(mApiCall, this);
                }
            } catch (Exception e) {
                RtuLog.e("Task failed", e);
                if (mListener != null) {
                    mListener.onTaskFailed(mApiCall, this);
                }
            } finally {
                // Cleared in finally, so each run notifies the listener at most along the paths
                // above and holds no reference to it afterwards.
                mListener = null;
            }
            // Set only after the listener returns, so a watchdog that fires during a slow callback
            // still sees the task as running.
            mIsFinished = true;
        }
    }

    protected final WrappedApiCall<? extends AbstractApiCall> getApiCall() {
        return mApiCall;
    }

    protected abstract void processTask() throws Exception;

    /**
     * Simple wrapper class for building error-related cases in tasks
     */
    public static class WrappedApiCall<T extends AbstractApiCall> extends AbstractApiCall {

        private final T mWrapped;

        public WrappedApiCall(T apiCall) {
            // The wrapper takes the inner call's request intent, so it resolves the same agnostic
            // mode as the inner call.
            super(apiCall.getIntent());
            mWrapped = apiCall;
        }

        @Override
        public Task getTask() {
            return mWrapped.getTask();
        }

        @Override
        public Intent getResult() {
            return mWrapped.getResult();
        }

        @Override
        public boolean isError() {
            return mWrapped.isError();
        }

        @Override
        public Intent getIntent() {
            return mWrapped.getIntent();
        }

        @Override
        public void setResult(Intent result) {
            // Stores the result in both objects, so reading the result through the wrapper or
            // through the inner call gives the same intent.
            super.setResult(result);
            mWrapped.setResult(result);
        }

        @Override
        public void clearError(Intent result) {
            mWrapped.clearError(result);
        }

        @Override
        public void applyVendorAccount(VendorAccount vendorAccount) {
            mWrapped.applyVendorAccount(vendorAccount);
        }

        public T getApiCall() {
            return mWrapped;
        }
    }

}
