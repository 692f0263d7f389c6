// Stand-in for Crashlytics (com.crashlytics.android): crash reporting without network. Once started by
// Fabric (and not disabled) it writes log lines and keys to android.util.Log, and logs an uncaught
// crash with the keys before passing it on.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> sKeys = new ConcurrentHashMap<>();
    private static volatile boolean sActive;
    private final boolean mDisabled;

    private Crashlytics(boolean disabled) {
        mDisabled = disabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mDisabled);
        }
    }

    @Override
    protected void onStart(Context context) {
        if (mDisabled || sActive) return;
        sActive = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "Crash in " + thread.getName() + ", keys " + sKeys, e);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static void setString(String key, String value) {
        if (value == null) sKeys.remove(key);
        else sKeys.put(key, value);
        if (sActive) Log.d(TAG, "key " + key + " = " + value);
    }

    public static void log(String msg) {
        if (sActive) Log.d(TAG, msg);
    }
}
