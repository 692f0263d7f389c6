package ru.beldavo.rtuprototype.core;

import android.content.Context;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Switches the SIP message trace log of the diagnostics on and off.
 */
public class ReportManager {
    private final Context mContext;

    public ReportManager(Context context) {
        mContext = context;
    }

    public void startTraceLog() {
        RtuLog.startTraceLog(mContext);
    }

    public void stopTraceLog() {
        RtuLog.stopTraceLog();
    }
}
