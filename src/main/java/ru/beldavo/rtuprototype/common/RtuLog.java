/*
 * Provides a static logging facade backed by one instance that create() must build before any
 * other method runs, since each one dereferences _this. Messages can go to logcat, to a
 * diagnostics file, and (whenever the file is on) to Crashlytics as well, each controlled by its
 * own flag. A separate trace writer records whole incoming and outgoing messages. startDiagnostics
 * rotates the logs directory and opens the general log. Each file write then checks the folder
 * size and, above 5 MB, closes the log and raises an event through the softphone manager.
 */
package ru.beldavo.rtuprototype.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.UUID;

import ru.beldavo.rtuprototype.SoftphoneApplication;
import ru.beldavo.rtuprototype.core.LinphoneConnection;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class RtuLog {
    private static final String DEFAULT_TAG = "RTU_LOG";
    private static RtuLog _this;
    private FileWriter mFileWriter;
    private FileWriter mTraceWriter;
    private boolean mEnableLogcat;
    private boolean mEnableLogFile;
    private String mTraceFile;
    private boolean mEnableMessageTrace;
    private SoftphoneApplication mApplication;
    private Crashlytics mCrashlytics;
    private String mSessionId;

    public static void create(SoftphoneApplication application) {
        Context ctx = application.getApplicationContext();
        // init Fabric and Crashlytics
        _this = new RtuLog();

        // A random UUID is attached to Crashlytics and announced in the log, so that reports and
        // file logs from one run can be matched.
        _this.mSessionId = UUID.randomUUID().toString();

        // Every output starts off, so nothing is written until a start method turns it on.
        _this.mEnableLogcat = false;
        _this.mEnableLogFile = false;
        _this.mEnableMessageTrace = false;
        _this.mApplication = application;

        _this.mCrashlytics = new Crashlytics.Builder().disabled(false).build();
        Fabric.with(ctx, getCrashlyticsInstance(), //
                new CrashlyticsNdk());

        Crashlytics.setString("sessionId", _this.mSessionId);

        AccountManager am = AccountManager.get(ctx);
        // Only the first account whose type is the package name plus ".account.type" is reported.
        // With no such account, no login is set.
        Account[] accountList = am
                .getAccountsByType(ctx.getPackageName() + ".account.type");

        if (accountList.length > 0 && //
                accountList[0] != null && //
                accountList[0].name != null) {
            Crashlytics.setString("jmcRtuLogin", accountList[0].name);
        }

        // Both output flags are still false here, so this call writes nothing.
        RtuLog.i("Starting new session: " + _this.mSessionId);
    }

    public static String getSessionId() {
        return _this.mSessionId;
    }

    public static Crashlytics getCrashlyticsInstance() {
        return _this.mCrashlytics;
    }

    public static String buildLogString(String tag, String msg) {
        Date d = new Date(System.currentTimeMillis());
        // For example, tag "X" and msg "hi" give "<date> RTU_LOG X hi".
        return d.toString() + " " + DEFAULT_TAG + " " + tag + " " + msg;
    }

    private static void logToCrashlytics(String level, String tag, String log) {
        if (log == null) return;

        if (level == null) {
            level = "";
        }

        // Each line becomes its own Crashlytics entry with the level and timestamp prefix, so a
        // three-line stack trace makes three log calls.
        String[] lines = log.split("\n");
        for (String s : lines) {
            Crashlytics.log(level + " " + buildLogString(tag, s));
        }
    }

    private static void writeToFile(String data) {
        // Runs before every write, so the size limit is checked as often as the file is written.
        _this.checkRotation();

        try {
            _this.mFileWriter.write(data);
            _this.mFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void checkRotation() {
        String logStoragePath = getLogStoragePath(mApplication) + "/logs/";
        File path = new File(logStoragePath);
        if (path.exists() && path.isDirectory()) {
            long folderSize = Utils.getFolderSize(path);
            // 5 * 1024 * 1024 = 5,242,880 bytes.
            int MAX_LOG_FILES_SIZE = 5 * 1024 * 1024;
            if (folderSize > MAX_LOG_FILES_SIZE) {
                SoftphoneManager sm = mApplication.getSoftphoneManager();
                // This clears mEnableLogFile first, so the RtuLog.i that follows does not call
                // back into writeToFile.
                RtuLog.stopDiagnostic();
                RtuLog.i("RAISE_EVENT", "RtuLog -> EVENT_RESTART_LOGGING");
                sm.getEventManager().raiseNewEvent(1025);
            }
        }
    }


    public static void d(String tag, String msg) {
        // Debug messages are not logged
    }

    public static void i(String tag, String msg) {
        if (_this.mEnableLogcat) {
            Log.i(DEFAULT_TAG, tag + " : " + msg);
        }

        if (_this.mEnableLogFile) {
            logToCrashlytics("[i]", tag, msg);
            writeToFile("[i] " + buildLogString(tag, msg) + "\n");
        }
    }

    public static void e(String tag, String msg, Exception exp) {
        if (_this.mEnableLogcat) {
            // The exception goes to logcat with the message. In the file and in Crashlytics, the
            // stack trace is printed to a string and written after the message line.
            Log.e(DEFAULT_TAG, tag + " : " + msg, exp);
        }

        if (_this.mEnableLogFile) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exp.printStackTrace(pw);
            logToCrashlytics("[e]", tag, msg);
            logToCrashlytics("[e]", "", sw.toString());
            writeToFile("[e] " + buildLogString(tag, msg) + "\n");
            // printStackTrace output already ends each line with a newline, so none is added here.
            writeToFile(sw.toString());
        }
    }

    public static void e(String tag, String msg) {
        if (_this.mEnableLogcat) {
            Log.e(DEFAULT_TAG, tag + " : " + msg);
        }

        if (_this.mEnableLogFile) {
            logToCrashlytics("[e]", tag, msg);
            writeToFile("[e] " + buildLogString(tag, msg) + "\n");
        }
    }

    public static void d(String msg) {
        // The one-argument forms pass DEFAULT_TAG as the tag as well. For example, i("x") writes
        // "[i] <date> RTU_LOG RTU_LOG x".
        d(DEFAULT_TAG, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void e(String msg, Exception exp) {
        e(DEFAULT_TAG, msg, exp);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void startLoggingToFile(String path) throws IOException {
        // Opens in append mode, so a log file that already exists is continued rather than
        // truncated.
        FileWriter fw = new FileWriter(path, true);
        _this.mFileWriter = fw;
        _this.mEnableLogFile = true;
    }

    public static void closeLogFile() throws IOException {
        // Acts only while file logging is on, so a second call does not close the writer again.
        if (_this.mEnableLogFile) {
            if (_this.mFileWriter != null) {
                _this.mFileWriter.close();
            }

            _this.mEnableLogFile = false;
        }
    }

    public static void disableLogFile() {
        // Only stops writes. The writer stays open, unlike closeLogFile.
        _this.mEnableLogFile = false;
    }

    public static void startMessageTrace(String fileName) throws IOException {
        FileWriter fw = new FileWriter(fileName, true);
        _this.mEnableMessageTrace = true;
        _this.mTraceWriter = fw;
        _this.mTraceFile = fileName;
    }

    /**
     * Requires an earlier startMessageTrace, since mTraceFile and mTraceWriter are otherwise null.
     * The writer is closed and the trace file deleted, not kept.
     */
    public static void disableMessageTrace() {
        _this.mEnableMessageTrace = false;
        try {
            _this.mTraceWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File trace_file = new File(_this.mTraceFile);
        if (trace_file.exists()) {
            trace_file.delete();
        }
    }

    public static void logMessage(String type, String info, String msg, boolean outgoing) {
        if (!_this.mEnableMessageTrace) return;

        StringBuilder sb = new StringBuilder();
        if (outgoing) {
            sb.append("========================================================>\n");
            sb.append("Outgoing message: {\n");
        } else {
            sb.append("<========================================================\n");
            sb.append("Incoming message: {\n");
        }
        Date d = new Date(System.currentTimeMillis());
        sb.append("\tdate: " + d + "\n");
        sb.append("\ttype: " + type + "\n");
        sb.append("\tinfo: " + info + "\n");
        // Counts bytes in the platform charset rather than characters. On Android this is UTF-8,
        // so "é" counts 2.
        sb.append("\tcontent length: " + msg.getBytes().length + "\n");
        sb.append("\tcontent: \n{\n\n");
        sb.append(msg + "\n");
        sb.append("\n}\n");
        sb.append("}\n");
        if (outgoing) {
            sb.append("========================================================>\n");
        } else {
            sb.append("<========================================================\n");
        }

        try {
            _this.mTraceWriter.write(sb.toString());
            _this.mTraceWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed trace write is also reported through the general log.
            RtuLog.e("trace error", e);
        }
    }

    public static boolean traceEnabled() {
        return _this.mEnableMessageTrace;
    }

    private static void deleteDir(File element) {
        if (element.isDirectory()) {
            // Children are removed first because File.delete fails on a directory that is not
            // empty.
            for (File sub : element.listFiles()) {
                deleteDir(sub);
            }
        }
        element.delete();
    }

    public static String getLogStoragePath(Context ctx) {
        return Environment.getExternalStorageDirectory() + "/Android/data/" //
                + ctx.getPackageName() + "/Diagnostics/";
    }

    private static void prepareLogDir(Context ctx) {
        // Stop linphone logging
        SoftphoneManager sm = SoftphoneManager.get(ctx);
        if (sm != null) {
            LinphoneConnection lc = sm.getLinphoneConnection();
            if (lc != null) {
                // Linphone logging is stopped before the logs directory is moved.
                lc.stopLogging();
            }
        }

        File logs_dir = new File(getLogStoragePath(ctx) + "/logs/");
        if (logs_dir.exists()) {
            File logs_old_dir = new File(getLogStoragePath(ctx) + "/logs_old");
            // Only one previous generation is kept: the old backup is deleted, logs is renamed to
            // logs_old, and a new empty logs directory is made.
            if (logs_old_dir.exists()) {
                deleteDir(logs_old_dir);
            }
            logs_dir.renameTo(logs_old_dir);
        }

        // After a successful rename, logs no longer exists, so this recreates it.
        if (!logs_dir.exists()) {
            logs_dir.mkdirs();
        }

    }

    public static void startDiagnostics(Context ctx) {
        prepareLogDir(ctx);

        // Restart logging
        String logPath = RtuLog.getLogStoragePath(ctx) + "/logs/" + ctx.getPackageName()
                + "_general_log.txt";
        try {
            startLoggingToFile(logPath);
        } catch (IOException e) {
            RtuLog.disableLogFile();
            RtuLog.e("SoftphoneManager: can't create log file", e);
            return;
        }

        try {
            String vname = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String vcode = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);

            // This header goes through i() with the default tag, so it appears in the file and in
            // Crashlytics once the file is open.
            RtuLog.i("=======================================================================================================");
            RtuLog.i("RtuClient Android " + vname + " (" + vcode + ")" + " with customization " + ctx.getPackageName());
            RtuLog.i("=======================================================================================================");
            RtuLog.i("Device: " + Build.DEVICE + " (" +Build.MANUFACTURER + ", " + Build.MODEL + ")");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



    }

    public static void stopDiagnostic() {
        try {
            closeLogFile();
        } catch (IOException e) {
            RtuLog.disableLogFile();
            RtuLog.e("SoftphoneManager: can't close log file", e);
        }
    }

    public static void startTraceLog(Context ctx) {
        try {
            // The trace file sits in the same logs directory that checkRotation measures and
            // prepareLogDir moves.
            RtuLog.startMessageTrace(RtuLog.getLogStoragePath(ctx) + "/logs/" + "_trace_log.txt");
        } catch (IOException e) {
            RtuLog.e("trace file error", e);
        }
    }

    public static void stopTraceLog() {
        RtuLog.disableMessageTrace();
    }

}
