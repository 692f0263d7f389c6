/*
 * Drives the linphone core by calling iterate repeatedly on the main thread. A Timer thread fires
 * every 20 ms in fast mode or every 200 ms otherwise, and posts one callback to a main-looper
 * Handler per tick.
 */
package ru.beldavo.rtuprototype;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class LcIterator
{

    private final SoftphoneManager mSoftphoneManager;
    private Timer mTimer;
    private final Handler mHandler;
    private final Runnable mCallback;

    public LcIterator(Context context)
    {
        mSoftphoneManager = SoftphoneManager.get(context);
        mHandler = new Handler(context.getMainLooper());
        mCallback = new Runnable() {
            @Override
            public void run()
            {
                // Skips the tick while the core is absent, so the timer may run before the core
                // exists.
                if (mSoftphoneManager.getLC() != null)
                {
                    mSoftphoneManager.getLC().iterate();
                }
            }
        };
    }

    public void startHandler(boolean fastIterator)
    {
        // Cancels any earlier timer first, so only one schedule runs at once.
        stopHandler();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                mHandler.post(mCallback);
            }
        }, 0, fastIterator ? 20L : 200L);
    }

    public void stopHandler()
    {
        if (mTimer != null) {
            // Callbacks already posted to mHandler are not removed and may still run once.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
