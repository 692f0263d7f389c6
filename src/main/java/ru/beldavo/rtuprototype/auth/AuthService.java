/*
 * Android service that runs each start intent as an API call on a CustomExecutor. onStartCommand
 * asks the vendor config's factory for an ApiCall, takes its Task, registers itself as the
 * listener and queues the task. When the task ends, successfully or not, the call's result intent
 * is raised as a new event through the SoftphoneManager event manager. The executor lives as long
 * as the service and is shut down in onDestroy.
 */
package ru.beldavo.rtuprototype.auth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class AuthService extends Service implements Task.TaskListener {

    private static final int KEEPALIVE_TIMEOUT_MS = 1000;
    private static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    private final CustomExecutor mExecutor = new CustomExecutor();

    private SoftphoneManager mSoftphoneManager;
    private VendorConfig mVendorConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        mSoftphoneManager = SoftphoneManager.get(this);
        mVendorConfig = VendorConfig.getInstance(this);
        // Lets idle core threads end after the executor's keep-alive, so between calls the pool
        // can shrink to no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // Without a network the intent is dropped and the service stops, so no event is raised
            // for it.
            if (!Utils.isNetworkConnected(this)) {
                stopSelf();
            } else {
                final ApiCall apiCall = mVendorConfig.getApiCallFactory().createApiCall(intent);
                // Any exception from building the call or queuing its task, a null task included,
                // goes to the catch below: it is logged and the intent is dropped.
                Task task = apiCall.getTask();
                task.setTaskListener(this);
                mExecutor.execute(task);
                diag();
            }
        } catch (Exception e) {
            RtuLog.e("Can't create api call", e);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver anything.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        diag();
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the context is non-null and a network is connected. The intent's
     * target class is overwritten to point at this service.
     */
    public static boolean start(Context ctx, Intent intent) {
        boolean result = false;
        if (ctx == null) {
            RtuLog.e("Can't start AuthService with <null> context");
        } else if (Utils.isNetworkConnected(ctx)) {
            intent.setClass(ctx, AuthService.class);
            ctx.startService(intent);
            result = true;
        }

        return result;
    }

    @Override
    public void onTaskSucceed(ApiCall apiCall, Task task) {
        // Runs on the pool thread, not the main thread. Success and failure raise the same result
        // intent, so receivers tell them apart by its error extra, for example through
        // AbstractApiCall.isError(Intent).
        mSoftphoneManager.getEventManager().raiseNewEvent(apiCall.getResult());
        diag();
    }

    @Override
    public void onTaskFailed(ApiCall apiCall, Task task) {
        mSoftphoneManager.getEventManager().raiseNewEvent(apiCall.getResult());
        diag();
    }

    /**
     * Logs the pool sizes and task counts to the debug log after each queue, completion and
     * destroy.
     */
    private void diag() {
        String msg = String.format("AuthService pool: core=%d curr=%d max=%d of %d",
                mExecutor.getCorePoolSize(),
                mExecutor.getPoolSize(),
                mExecutor.getLargestPoolSize(),
                mExecutor.getMaximumPoolSize());
        RtuLog.d(msg);

        msg = String.format("AuthService tasks: curr=%d scheduled=%d completed=%d",
                mExecutor.getActiveCount(),
                mExecutor.getTaskCount(),
                mExecutor.getCompletedTaskCount());
        RtuLog.d(msg);

    }

}
