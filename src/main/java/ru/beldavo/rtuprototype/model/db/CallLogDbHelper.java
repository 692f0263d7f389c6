/*
 * Keeps the call log in its own SQLite database and converts between table rows and
 * LinphoneCallLog objects. Calls from the softphone and missed calls reported by the server both
 * pass through insert, which sets is_new_entry to 1 for missed calls. readCallLogs and
 * readNewCallLogs rebuild rows as the private MyLinphoneCallLog. updateIntValue changes a flag and
 * reports through OnDBActionListener whether any flagged rows remain, and the remove methods
 * delete rows by timestamp. Most methods open a handle and close it before returning, but
 * readNewCallLogs works on a handle owned by its caller and getCursorWithData leaves its handle
 * open.
 */
package ru.beldavo.rtuprototype.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallReason;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.model.db.CallLogContract.CallLogEntry;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;

import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.COMMA_SEP;
import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.INTEGER_TYPE;
import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.TEXT_TYPE;

public class CallLogDbHelper extends SQLiteOpenHelper {

    /**
     * Version 4 added call_id, is_new_entry and call_guid. onUpgrade migrates tables from version
     * 2 or 3 and recreates the table from any other version.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "rtuclientdb.db";

    /**
     * is_new_entry defaults to 0. The direction is stored as text, while status, timestamp,
     * duration and reason are stored as integers.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CallLogEntry.TABLE_NAME + " (" +
                    CallLogEntry._ID + " INTEGER PRIMARY KEY," +
                    CallLogEntry.COLUMN_NAME_CALL_FROM + TEXT_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_TO + TEXT_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_DIRECTION + TEXT_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_STATUS + INTEGER_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP + INTEGER_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_DURATION + INTEGER_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_REASON + INTEGER_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_ID + TEXT_TYPE + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallLogEntry.COLUMN_NAME_CALL_GUID + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CallLogEntry.TABLE_NAME;

    private Context mContext;

    /**
     * The context is kept so that insert(RtuServerMissedCallInfo) can reach SoftphoneManager for
     * the SIP profile.
     */
    public CallLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * The same three ALTER statements run for both version 2 and version 3, so the old table must
     * not already hold any of these columns, because SQLite rejects ADD COLUMN for a name that
     * exists.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String SQL_ADD_CALL_ID_COLUMN =
                "ALTER TABLE " + CallLogEntry.TABLE_NAME +
                        " ADD COLUMN " + CallLogEntry.COLUMN_NAME_CALL_ID + "  TEXT";
        String SQL_ADD_IS_NEW_ENTRY_COLUMN =
                "ALTER TABLE " + CallLogEntry.TABLE_NAME +
                        " ADD COLUMN " + CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY + "  INTEGER DEFAULT 0";
        String SQL_ADD_CALL_GUID_COLUMN =
                "ALTER TABLE " + CallLogEntry.TABLE_NAME +
                        " ADD COLUMN " + CallLogEntry.COLUMN_NAME_CALL_GUID + "  TEXT";

        // Any other pair of versions, e.g. 1 to 4, takes the else branch and drops the table,
        // losing all stored calls.
        if ((oldVersion == 2 || oldVersion == 3) && newVersion == 4) {
            db.execSQL(SQL_ADD_CALL_ID_COLUMN);
            db.execSQL(SQL_ADD_IS_NEW_ENTRY_COLUMN);
            db.execSQL(SQL_ADD_CALL_GUID_COLUMN);

            // Fill the new columns of existing rows with generated call ids and a default guid
            String[] proj = {CallLogEntry._ID};
            Cursor cursor = db.query(CallLogEntry.TABLE_NAME, proj, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String whereClause = CallLogEntry._ID+"=?";
                    ContentValues cv = new ContentValues();
                    int value = cursor.getInt(0);
                    // call_id becomes the text of 1000000 plus the row id, so the row with _ID 42
                    // gets "1000042"; because each _ID is unique, the generated ids differ from
                    // row to row.
                    cv.put(CallLogEntry.COLUMN_NAME_CALL_ID, Integer.toString(1000000+value));
                    cv.put(CallLogEntry.COLUMN_NAME_CALL_GUID, "11111111");
                    String[] whereArgs = {Integer.toString(value)};
                    db.update(CallLogEntry.TABLE_NAME, cv, whereClause, whereArgs);
                } while(cursor.moveToNext());
            }
            cursor.close();
        } else {
            recreateTable(db);
        }
    }
    /**
     * When the code's DATABASE_VERSION is older than the file's, the table is discarded instead of
     * the open failing, which is what SQLiteOpenHelper does by default.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateTable(db);
    }
    /**
     * Opens a writable handle, drops and recreates the table, and closes the handle, so every call
     * log row is lost.
     */
    public void recreateTable() {
        SQLiteDatabase db = getWritableDatabase();
        recreateTable(db);
        db.close();
    }

    /**
     * The drop runs first because the CREATE TABLE statement has no IF NOT EXISTS and would fail
     * on a table that already exists.
     */
    private void recreateTable(SQLiteDatabase db)
    {
        db.execSQL(CallLogDbHelper.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Opens a writable handle and returns the cursor without closing anything; the caller must
     * close the Cursor, and the database handle stays open.
     */
    public Cursor getCursorWithData(String tablename, String[] tableColumns, String whereClause,
                                    String[] whereArgs, String groupBy, String having, String orderBy) {
        SQLiteDatabase db = getWritableDatabase();
        return db.query(tablename, tableColumns, whereClause, whereArgs, groupBy, having, orderBy);
    }

    /**
     * Builds SIP addresses of the form sip:<normalized number>@<server>:<port> from the current
     * profile, with the caller's number as from and the profile user name as to. The call is then
     * stored as incoming, missed and not answered. If either address cannot be parsed, the method
     * returns null and inserts nothing.
     */
    public LinphoneCallLog insert(RtuServerMissedCallInfo missedCallInfo) {
        LinphoneAddress from = null;
        LinphoneAddress to = null;
        try {
            from = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + Utils.normalizeNumberForCall(missedCallInfo.getNumber()) + "@" + SoftphoneManager.get(mContext).getProfile().getSipServer() + ":" + SoftphoneManager.get(mContext).getProfile().getSipServerPort());
            to = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + Utils.normalizeNumberForCall(SoftphoneManager.get(mContext).getProfile().userName) + "@" + SoftphoneManager.get(mContext).getProfile().getSipServer() + ":" + SoftphoneManager.get(mContext).getProfile().getSipServerPort());
        } catch (LinphoneCoreException e) {
            RtuLog.e("Server Missed Call insert failed", e);
            return null;
        }
        LinphoneCallLog missedCallLog = new MyLinphoneCallLog(from.asString(), to.asString(), CallDirection.Incoming.toString(), CallStatus.Missed.toInt(),
                missedCallInfo.getTimestamp(), missedCallInfo.getCallDuration(), CallReason.NotAnswered.toInt(), missedCallInfo.getCallId(), 1, missedCallInfo.getGuid());
        // insert(LinphoneCallLog) recomputes is_new_entry from the Missed status, so the row gets
        // 1, the same value passed here. The guid is kept because the object is a
        // MyLinphoneCallLog.
        insert(missedCallLog);
        return missedCallLog;
    }

    /**
     * Accepts any LinphoneCallLog and returns a MyLinphoneCallLog with the same data, while the
     * row itself is filled from the argument's getters. Only the Missed status marks a row as new;
     * a call with any other status is stored with is_new_entry 0.
     */
    public LinphoneCallLog insert(LinphoneCallLog callLog) {
        LinphoneCallLog callLogToInsert;
        int isNewEntryValue;

        if (callLog.getStatus() == CallStatus.Missed) {
            isNewEntryValue = 1;
        } else {
            isNewEntryValue = 0;
        }
        // The guid comes from a MyLinphoneCallLog or RtuServerMissedCallInfo argument; for any
        // other argument, this fixed string is stored.
        String guid = "11111111";
        if (!(callLog instanceof MyLinphoneCallLog)) {
            if (callLog instanceof RtuServerMissedCallInfo) {
                guid = ((RtuServerMissedCallInfo) callLog).getGuid();
            }
            callLogToInsert = new MyLinphoneCallLog(callLog.getFrom().asString(), callLog.getTo().asString(),
                    callLog.getDirection().toString(), callLog.getStatus().toInt(),
                    callLog.getTimestamp(), callLog.getCallDuration(), callLog.getReason().toInt(),
                    callLog.getCallId(), isNewEntryValue, guid);
        } else {
            // An object that is already a MyLinphoneCallLog is returned as it is, not rebuilt, so
            // its isNewEntry keeps the value it already held.
            callLogToInsert = callLog;
            guid = ((MyLinphoneCallLog)callLog).getGuid();
        }
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CallLogEntry.COLUMN_NAME_CALL_FROM, callLog.getFrom().asString());
        values.put(CallLogEntry.COLUMN_NAME_CALL_TO, callLog.getTo().asString());
        values.put(CallLogEntry.COLUMN_NAME_CALL_DIRECTION, callLog.getDirection().toString());
        values.put(CallLogEntry.COLUMN_NAME_CALL_STATUS, callLog.getStatus().toInt());
        values.put(CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP, callLog.getTimestamp());
        values.put(CallLogEntry.COLUMN_NAME_CALL_DURATION, callLog.getCallDuration());
        values.put(CallLogEntry.COLUMN_NAME_CALL_REASON, callLog.getReason().toInt());
        values.put(CallLogEntry.COLUMN_NAME_CALL_ID, callLog.getCallId());
        values.put(CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY, isNewEntryValue);
        values.put(CallLogEntry.COLUMN_NAME_CALL_GUID, guid);
        db.insert(CallLogEntry.TABLE_NAME, CallLogEntry.COLUMN_NAME_NULLABLE, values);
        // The handle is closed before returning, so the returned object holds its own data and
        // needs no open database.
        db.close();
        return callLogToInsert;
    }

    /**
     * Deletion is by timestamp, so every stored row with the same timestamp as a call in the group
     * is removed. A handle is opened and closed for each call.
     */
    public void remove(CustomCallLog log) {
        for (LinphoneCallLog logToRemove : log.getCalls()) {
            SQLiteDatabase db = getWritableDatabase();
            String timestamp = String.valueOf(logToRemove.getTimestamp());
            db.delete(CallLogEntry.TABLE_NAME, CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP + "=?", new String[]{timestamp});
            db.close();
        }
    }

    /**
     * Uses one handle for all deletions and calls the listener synchronously only after the handle
     * is closed; an empty list still triggers onDBCallLogRemoved.
     */
    public void remove(List<CustomCallLog> callLogsToRemove, OnDBActionListener listener) {
        SQLiteDatabase db = getWritableDatabase();

        for (CustomCallLog log : callLogsToRemove) {
            for (LinphoneCallLog logToRemove : log.getCalls()) {
                String timestamp = String.valueOf(logToRemove.getTimestamp());
                db.delete(CallLogEntry.TABLE_NAME, CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP + "=?", new String[]{timestamp});
            }
        }

        db.close();
        listener.onDBCallLogRemoved();
    }

    /**
     * valueName and keyColumn are column names placed into the SQL text; only keyValue is bound.
     * Every matching row in calllog is updated.
     */
    public void updateStringValue(CustomCallLog log, String valueName, String keyColumn, String keyValue, String value) {
        ContentValues cv = new ContentValues();
        cv.put(valueName, value);
        String[] whereArgs;
        String whereClause;

        whereClause = keyColumn+"=?";
        whereArgs = new String[]{keyValue};
        // Opens and closes its own handle for this single update.
        SQLiteDatabase db = getWritableDatabase();
        db.update(CallLogEntry.TABLE_NAME, cv, whereClause, whereArgs);
        db.close();
    }

    /**
     * synchronized, so concurrent calls on one helper run one at a time. The flagged rows are read
     * through the same handle before it is closed. The listener gets true when at least one row
     * still has is_new_entry equal to 1 after the update; for example, setting the last flagged
     * row to 0 gives false.
     */
    public synchronized void updateIntValue(LinphoneCallLog log, String valueName, String keyColumn, String keyValue,
                                            int value, OnDBActionListener listener) {
        ContentValues cv = new ContentValues();
        cv.put(valueName, value);
        String[] whereArgs;
        String whereClause;

        whereClause = keyColumn+"=?";
        whereArgs = new String[]{keyValue};
        SQLiteDatabase db = getWritableDatabase();
        db.update(CallLogEntry.TABLE_NAME, cv, whereClause, whereArgs);
        if (listener != null) {
            List<LinphoneCallLog> newCallLogs;
            newCallLogs = readNewCallLogs(db);
            if (newCallLogs != null) {
                listener.onDBValueUpdated(newCallLogs.size() > 0);
            }
        }
        db.close();
    }
    /**
     * Returns every row rebuilt as MyLinphoneCallLog, in no set order since no sort is given; an
     * empty table yields an empty list.
     */
    public List<LinphoneCallLog> readCallLogs() {
        List<LinphoneCallLog> callLogs = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String[] projection = {
                CallLogEntry.COLUMN_NAME_CALL_FROM,
                CallLogEntry.COLUMN_NAME_CALL_TO,
                CallLogEntry.COLUMN_NAME_CALL_DIRECTION,
                CallLogEntry.COLUMN_NAME_CALL_STATUS,
                CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP,
                CallLogEntry.COLUMN_NAME_CALL_DURATION,
                CallLogEntry.COLUMN_NAME_CALL_REASON,
                CallLogEntry.COLUMN_NAME_CALL_ID,
                CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY,
                CallLogEntry.COLUMN_NAME_CALL_GUID
        };

        String sortOrder = null;
        String whereClause = null;
        Cursor cursor = db.query(CallLogEntry.TABLE_NAME, projection, whereClause, null, null, null, sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String from = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_FROM));
                String to = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_TO));
                String direction = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_DIRECTION));
                int status = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_STATUS));
                long timeStamp = cursor.getLong(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP));
                int duration = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_DURATION));
                int reason = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_REASON));
                String callId = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_ID));
                int isNewEntry = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY));
                String guid = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_GUID));

                LinphoneCallLog callLog = new MyLinphoneCallLog(from, to, direction, status, timeStamp,
                        duration, reason, callId, isNewEntry, guid);
                callLogs.add(callLog);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return callLogs;
    }
    /**
     * Scans all rows and keeps only those whose is_new_entry is exactly 1, filtering in Java
     * rather than in the query. It does not close db, which stays with the caller, and
     * updateIntValue depends on that.
     */
    public List<LinphoneCallLog> readNewCallLogs(SQLiteDatabase db) {
        List<LinphoneCallLog> callLogs = new ArrayList<>();

        String[] projection = {
                CallLogEntry.COLUMN_NAME_CALL_FROM,
                CallLogEntry.COLUMN_NAME_CALL_TO,
                CallLogEntry.COLUMN_NAME_CALL_DIRECTION,
                CallLogEntry.COLUMN_NAME_CALL_STATUS,
                CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP,
                CallLogEntry.COLUMN_NAME_CALL_DURATION,
                CallLogEntry.COLUMN_NAME_CALL_REASON,
                CallLogEntry.COLUMN_NAME_CALL_ID,
                CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY,
                CallLogEntry.COLUMN_NAME_CALL_GUID
        };

        String sortOrder = null;
        String whereClause = null;
        Cursor cursor = db.query(CallLogEntry.TABLE_NAME, projection, whereClause, null, null, null, sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int isNewEntry = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY));
                if (isNewEntry == 1) {
                    String from = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_FROM));
                    String to = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_TO));
                    String direction = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_DIRECTION));
                    int status = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_STATUS));
                    long timeStamp = cursor.getLong(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP));
                    int duration = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_DURATION));
                    int reason = cursor.getInt(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_REASON));
                    String callId = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_ID));
                    String guid = cursor.getString(cursor.getColumnIndex(CallLogEntry.COLUMN_NAME_CALL_GUID));

                    LinphoneCallLog callLog = new MyLinphoneCallLog(from, to, direction, status, timeStamp,
                            duration, reason, callId, isNewEntry, guid);
                    callLogs.add(callLog);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return callLogs;
    }

    /**
     * Holds values only, and implements LinphoneCallLog so that rows from the table can be handed
     * out like call logs from the Linphone core. Only isNewEntry can change after construction.
     */
    private class MyLinphoneCallLog implements LinphoneCallLog {
        private LinphoneAddress mFrom;
        private LinphoneAddress mTo;
        private CallDirection mDirection;
        private final CallStatus mStatus;
        private final long mTimestamp;
        private final int mDuration;
        private CallReason mReason;
        private String mCallId;
        private boolean mIsNewEntry;
        private String mGuid;

        /**
         * The addresses are parsed from their stored strings; if parsing throws, the stack trace
         * is printed and that address field stays null.
         */
        public MyLinphoneCallLog(String from, String to, String direction, int status,
                                 long timeStamp, int duration, int reason, String callId, int isNewEntry, String guid) {
            try {
                mFrom = LinphoneCoreFactory.instance().createLinphoneAddress(from);
                mTo = LinphoneCoreFactory.instance().createLinphoneAddress(to);

            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }

            // Only the exact text "CallOutgoing" becomes Outgoing, and every other direction text
            // becomes Incoming.
            if (direction.equals("CallOutgoing")) {
                mDirection = CallDirection.Outgoing;
            } else {
                mDirection = CallDirection.Incoming;
            }
            mStatus = CallStatus.fromInt(status);
            mTimestamp = timeStamp;
            mDuration = duration;
            mReason = CallReason.fromInt(reason);
            mCallId = callId;

            // Any nonzero stored value counts as new.
            if (isNewEntry == 0)
                mIsNewEntry = false;
            else
                mIsNewEntry = true;
            mGuid = guid;
        }
        @Override
        public LinphoneAddress getFrom() {
            return mFrom;
        }

        @Override

        public LinphoneAddress getTo() {
            return mTo;
        }

        @Override
        public CallDirection getDirection() {
            return mDirection;
        }

        @Override
        public CallStatus getStatus() {
            return mStatus;
        }

        /**
         * Objects built from this table always report true here.
         */
        @Override
        public boolean getTracked() {
            return true;
        }

        /**
         * No start date string is kept; only the numeric timestamp is stored.
         */
        @Override
        public String getStartDate() {
            return null;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getCallDuration() {
            return mDuration;
        }

        @Override
        public String getCallId() {
            return mCallId;
        }

        @Override
        public CallReason getReason() {
            return mReason;
        }
        @Override
        public boolean isNewEntry() {
            return mIsNewEntry;
        }

        @Override
        public void setIsNewEntry(boolean isNewEntry) {
            mIsNewEntry = isNewEntry;
        }

        /**
         * Not part of LinphoneCallLog; insert reads it to keep the guid of objects that are
         * already of this class.
         */
        public String getGuid() {
            return mGuid;
        }

    }
}
