/*
 * Static helpers that keep no mutable state of their own: device and API-level checks, network and
 * telephony state, picking the screen a call notification opens, alerts and progress-dialog
 * background tasks, a private preferences file holding a one-shot error message and the general
 * ringtone, contact and ringtone lookups through the content resolver, linphone call-log
 * classification, and cleanup of numbers and XML text. Background tasks run on a new worker thread
 * and hand the dismissal of their progress dialog back to the UI thread through the activity. Each
 * helper that reads a cursor closes it through closeCursor in a finally block, so early returns
 * and exceptions still release it.
 */
package ru.beldavo.rtuprototype.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.call.CallActivity;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

    /**
     * One preferences file holds both the one-shot error and the general ringtone; every read and
     * write goes through prefs().
     */
    private static final String PREFS = "sip_profiles";
    private static final String KEY_ERROR = "saved_error_key";
    private static final String KEY_GENERAL_RINGTONE = "general_ringtone_key";

    // ABIs the linphone native libraries are built for; plain armeabi (ARMv6) is not among them.
    private static final List<String> SUPPORTED_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

    //----------- DEVICE ---------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public static boolean checkCpuCompatibility() {
        // From Lollipop on, SUPPORTED_ABIS lists every ABI the device can run, and one match is
        // enough: a device listing arm64-v8a, armeabi-v7a, armeabi passes on its first entry.
        // Older releases expose only CPU_ABI and CPU_ABI2, which the last line checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (SUPPORTED_ABIS.contains(abi)) {
                    return true;
                }
            }
            // No ABI the device reports is in the list.
            return false;
        }
        // A CPU_ABI2 that is empty or has any text outside the list simply fails contains, so it
        // never makes the result true on its own.
        return SUPPORTED_ABIS.contains(Build.CPU_ABI) || SUPPORTED_ABIS.contains(Build.CPU_ABI2);
    }

    /**
     * Each of these version checks is true on the named release and on every later one.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * The alternative (family name first) display name columns are public from Lollipop on.
     */
    public static boolean isDisplayNameModesAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isHwAecAvailable() {
        // AcousticEchoCanceler arrived with Jelly Bean; the && short-circuits, so isAvailable is
        // never reached on older releases.
        return hasJellyBean() && AcousticEchoCanceler.isAvailable();
    }

    /**
     * The HTC One S misbehaves with the proximity wake lock.
     */
    public static boolean isHtcOneS() {
        // Lowercasing lets any capitalisation match, and contains also matches longer model
        // strings that include the name.
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains("htc one s");
    }

    //----------- NETWORK AND TELEPHONY ------------------------------------------------------------

    public static NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which isNetworkConnected treats as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(getCurrentNetworkInfo(context));
    }

    public static boolean isNetworkConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public static boolean isInGsmCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook count as a call; only the idle state returns false.
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    //----------- NAVIGATION -----------------------------------------------------------------------

    /**
     * A call in progress leads to the call screen, anything else to the main screen (its call log
     * when fromMissedNotification). NEW_TASK because it is also used from services and
     * PendingIntents.
     */
    public static Intent getCallActivityIntentForState(Context context, LinphoneCall.State state,
            boolean fromMissedNotification) {
        // A null state or one of the four idle or ended states means there is no call to return
        // to; any other state, such as IncomingReceived or StreamsRunning, opens CallActivity.
        boolean active = state != null && state != LinphoneCall.State.Idle && state != LinphoneCall.State.CallEnd
                && state != LinphoneCall.State.CallReleased && state != LinphoneCall.State.Error;
        Intent intent;
        if (active) {
            intent = new Intent(context, CallActivity.class);
        } else {
            intent = new Intent(context, PhoneActivity.class);
            // The call-log extra is added only for the main screen; the call screen ignores the
            // flag.
            if (fromMissedNotification) {
                intent.putExtra(PhoneActivity.EXTRA_SHOW_CALL_LOG, true);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    //----------- UI -------------------------------------------------------------------------------

    public static void showAlert(Context context, int messageId) {
        showAlert(context, context.getString(messageId));
    }

    public static void showAlert(Context context, String message) {
        // With a null listener the OK button just closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The action runs once the alert is gone, whichever way it was closed.
     */
    public static void showAlertAndRunActionAfter(Activity activity, String message, final Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on the UI thread, since dismiss listeners are called there.
                action.run();
            }
        });
        dialog.show();
    }

    /**
     * Shows a progress dialog while the task runs on a worker thread; it is dismissed when the task
     * ends.
     */
    public static void runBackgroundTask(Activity activity, String title, String message, Runnable task) {
        // The last two arguments make the dialog indeterminate and not cancelable, so back cannot
        // close it while the task runs.
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        startWorker(activity, dialog, task);
    }

    /**
     * Like runBackgroundTask, but the dialog can be cancelled, which interrupts the worker. The task
     * checks Thread.interrupted() to notice it.
     */
    public static void runCancelableBackgroundTask(Activity activity, String title, String message, Runnable task) {
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, true);
        // The cancel listener is attached after the worker starts, so a cancel is noticed as soon
        // as the user can trigger it.
        final Thread worker = startWorker(activity, dialog, task);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Interrupting only sets the thread's flag; a task that never checks it keeps
                // running to its end. The cancelled dialog is already gone, so the later dismiss
                // is skipped by its isShowing check.
                worker.interrupt();
            }
        });
    }

    /**
     * Returns the started thread so the cancelable variant can interrupt it.
     */
    private static Thread startWorker(final Activity activity, final ProgressDialog dialog, final Runnable task) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The finally block dismisses the dialog even when the task throws; the exception
                // still escapes and ends the worker thread.
                try {
                    task.run();
                } finally {
                    // Dialogs must be touched on the UI thread, so the dismissal is posted there
                    // through the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Skips a dialog already closed, for example by a cancel.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (IllegalArgumentException e) {
                                // the activity's window is already gone
                            }
                        }
                    });
                }
            }
        }, "BackgroundTask");
        worker.start();
        return worker;
    }

    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        // A null menu, such as one not created yet, or a missing item makes this a no-op.
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static int dipToPixels(Context context, int dip) {
        // The result is rounded to whole pixels: 48 dip is 96 px at density 2.0 and 72 px at
        // density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    public static Bitmap rotateImage(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        // Rotation turns the bounds too, so a 640x480 source turned 90 degrees gives a 480x640
        // bitmap; filtering smooths angles that are not multiples of 90. The source bitmap is left
        // as it is.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //----------- ERRORS ---------------------------------------------------------------------------

    public static void saveError(Context context, String message) {
        // commit writes synchronously, so the message is stored before this returns.
        prefs(context).edit().putString(KEY_ERROR, message).commit();
    }

    /**
     * Returns the saved error once: it is cleared as it is read. Null when there is none.
     */
    public static String loadError(Context context) {
        SharedPreferences prefs = prefs(context);
        String message = prefs.getString(KEY_ERROR, null);
        if (message != null) {
            // Removed right after reading, so a second call returns null until saveError runs
            // again.
            prefs.edit().remove(KEY_ERROR).commit();
        }
        return message;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    //----------- RINGTONES ------------------------------------------------------------------------

    public static String getGeneralRingtone(Context context) {
        // Null when no ringtone was stored or after removeGeneralRingtone.
        return prefs(context).getString(KEY_GENERAL_RINGTONE, null);
    }

    public static void storeGeneralRingtone(Context context, Uri uri) {
        // The uri must not be null; it is kept as text and handed back as a string by
        // getGeneralRingtone.
        prefs(context).edit().putString(KEY_GENERAL_RINGTONE, uri.toString()).commit();
    }

    public static void removeGeneralRingtone(Context context) {
        prefs(context).edit().remove(KEY_GENERAL_RINGTONE).commit();
    }

    /**
     * The contact's CUSTOM_RINGTONE, or null when it has none.
     */
    public static String getPersonalRingtone(Context context, Uri contactUri) {
        // Only the first row is read; a null cursor or an empty result gives null.
        Cursor c = context.getContentResolver().query(contactUri,
                new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closes the cursor even when moveToFirst or getString throws.
            closeCursor(c);
        }
    }

    /**
     * A null ringtone clears the contact's own ringtone.
     */
    public static void setPersonalRingtone(Context context, Uri ringtoneUri, Uri contactUri) {
        ContentValues values = new ContentValues();
        // Putting null stores an empty column, which is how the contact loses its own ringtone.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri == null ? null : ringtoneUri.toString());
        context.getContentResolver().update(contactUri, values, null, null);
    }

    /**
     * True when the uri still points at something: a readable row for content uris, an existing
     * file for file uris.
     */
    public static boolean contentUriExists(Context context, String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return false;
        }
        Uri uri = Uri.parse(uriString);
        // File uris are checked on disk without a query; every other scheme is asked of its
        // provider.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        Cursor c = null;
        try {
            // A null projection asks for all columns; only whether a first row exists matters.
            c = context.getContentResolver().query(uri, null, null, null, null);
            return c != null && c.moveToFirst();
        } catch (RuntimeException e) {
            // Runtime failures of the query, such as a SecurityException or an
            // IllegalArgumentException for an unknown uri, count as missing.
            return false;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The display name of the picked content, or the last path segment when the provider has none.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = null;
            try {
                // Only content uris are asked for a display name; a failing query is logged and
                // the fallback below is used.
                c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (RuntimeException e) {
                RtuLog.e("getFileName: " + e);
            } finally {
                closeCursor(c);
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    //----------- CONTACTS -------------------------------------------------------------------------

    public static String getContactNameByNumber(String number, ContentResolver resolver) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Encoding keeps characters such as '+' or '#' from breaking the lookup uri's path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        try {
            // The first matching contact wins when several share the number.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            closeCursor(c);
        }
    }

    //----------- CALL LOGS ------------------------------------------------------------------------

    public static boolean isMissed(LinphoneCallLog log) {
        return log.getStatus() == LinphoneCallLog.CallStatus.Missed;
    }

    public static boolean isIncoming(LinphoneCallLog log) {
        // Missed calls are left out, so a missed incoming call is counted by isMissed and not
        // here.
        return log.getDirection() == CallDirection.Incoming && !isMissed(log);
    }

    public static boolean isOutgoing(LinphoneCallLog log) {
        return log.getDirection() == CallDirection.Outgoing;
    }

    /**
     * The other party: the caller of incoming and missed calls, the callee otherwise.
     */
    public static String getRemoteClearUserName(LinphoneCallLog log) {
        // Missed and incoming calls take the From address, everything else the To address; a
        // missed call is read from From even if its direction is not Incoming.
        LinphoneAddress address = isMissed(log) || log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
        return address == null ? null : address.getClearUserName();
    }

    public static boolean isRemoteClearUserNameMatches(LinphoneCallLog log, String userName) {
        // Two null names match, so a log without a remote address matches a null user name.
        return equalsWithNulls(getRemoteClearUserName(log), userName);
    }

    /**
     * Sorts in place, oldest first, and returns the same list.
     */
    public static List<LinphoneCallLog> sortLinphoneCallLogListByTimestamp(List<LinphoneCallLog> logs) {
        Collections.sort(logs, new Comparator<LinphoneCallLog>() {
            @Override
            public int compare(LinphoneCallLog lhs, LinphoneCallLog rhs) {
                // Long.compare orders without the overflow risk of subtracting timestamps;
                // Collections.sort is stable, so equal timestamps keep their order.
                return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });
        return logs;
    }

    //----------- NUMBERS --------------------------------------------------------------------------

    /**
     * Number as stored on the server: spaces, dashes, dots and brackets dropped, a leading + kept.
     */
    public static String normalizeNumber(String number) {
        // Only the listed separators go: "+7 (495) 123-45.67" becomes "+74951234567"; letters and
        // other characters stay.
        return number == null ? null : number.replaceAll("[\\s\\-().]", "");
    }

    /**
     * SIP user part of a dialled number: only digits, '*', '#' and '+' are kept.
     */
    public static String normalizeNumberForCall(String number) {
        // Null gives an empty string, unlike normalizeNumber. "tel: +1-800-FLOWERS #12" becomes
        // "+1800#12".
        return number == null ? "" : number.replaceAll("[^0-9*#+]", "");
    }

    //----------- DATA -----------------------------------------------------------------------------

    public static boolean getBoolFromInt(int value) {
        return value != 0;
    }

    public static int getIntFromBool(boolean value) {
        return value ? 1 : 0;
    }

    public static void closeCursor(Cursor cursor) {
        // The isClosed check keeps a cursor that was already closed from being closed again.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static long getFolderSize(File file) {
        // A null or missing file counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when a folder cannot be read; such a folder adds 0 and the sum
        // goes on. Each child directory is summed by recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static Document createDocumentFromString(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        // Uses the factory's default settings; malformed text makes parse throw SAXException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Null stays null, so callers can leave unset fields out.
     */
    public static String xmlEscape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each of the five characters gets its predefined XML entity: Tom & "Jerry" becomes
            // Tom &amp; &quot;Jerry&quot;.
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static boolean equalsWithNulls(Object a, Object b) {
        // A non-null a with a null b goes to a.equals(b), which gives false for null.
        return a == null ? b == null : a.equals(b);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" and not
            // "ffffffff"; {0x0a, (byte) 0xff} gives "0aff", and an empty array gives "".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
