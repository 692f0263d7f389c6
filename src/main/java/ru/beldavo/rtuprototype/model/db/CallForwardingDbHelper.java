/*
 * Stores call forwarding rules in one SQLite table in a database of their own, separate from the
 * call log database. Most methods take an open SQLiteDatabase from the caller and leave it open,
 * while recreateTable() and clearTable open their own writable handle and close it when done. Rows
 * are written from RtuCallForwardingInfo objects by insert, read through getCursorWithData,
 * changed one integer column at a time by updateIntField and deleted by guid. The schema is built
 * from the column names in CallForwardingSetting.CallForwardingEntry and the type fragments in
 * ConstantDBHelper.
 */
package ru.beldavo.rtuprototype.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.db.CallForwardingSetting.CallForwardingEntry;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.COMMA_SEP;
import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.INTEGER_TYPE;
import static ru.beldavo.rtuprototype.model.db.ConstantDBHelper.TEXT_TYPE;

public class CallForwardingDbHelper extends SQLiteOpenHelper {

    /**
     * Version 1 is the only schema, and onUpgrade does no migration, so raising this number drops
     * the table and loses every stored rule.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "rtuclientcallforwardingsdb.db";

    /**
     * Keyword fragments joined into raw SQL by updateIntField and clearTable; each ends with a
     * space so that the next piece can be appended directly.
     */
    private static final String SQL_UPDATE = "UPDATE ";
    private static final String SQL_SET = "SET ";
    private static final String SQL_WHERE = "WHERE  ";
    private static final String SQL_VACUUM = "VACUUM";
    private static final String SQL_DELETE_TABLE = "DELETE FROM ";

    /**
     * When no value is given, type becomes 1 and the flag, condition and days columns become 0;
     * priority, the time and number columns and timer have no default and stay NULL. _ID declared
     * as INTEGER PRIMARY KEY is SQLite's row id alias, so it is assigned on insert.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CallForwardingEntry.TABLE_NAME + " (" +
                    CallForwardingEntry._ID + " INTEGER PRIMARY KEY," +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID + TEXT_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TYPE + INTEGER_TYPE + " DEFAULT 1" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DEFAULT + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_PRIORITY + INTEGER_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_CONDITION + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_FROM + TEXT_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_TO + TEXT_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_DAYS + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_FROM + TEXT_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_TO + TEXT_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIMER + INTEGER_TYPE + COMMA_SEP +
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC + INTEGER_TYPE + " DEFAULT 0" +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CallForwardingEntry.TABLE_NAME;



    private Context mContext;

    public CallForwardingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet; recreateTable
     * also calls it after the drop.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Any version change empties the table instead of migrating its rows.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateTable(db);
    }
    /**
     * tableName, field and filterField go into the SQL text as given, and newValue is written as a
     * number literal; only filterValue is bound as a parameter. Every row whose filterField equals
     * filterValue is changed, e.g. filterField "guid", field "is_sync" and newValue 1 give UPDATE
     * <table> SET is_sync=1 WHERE guid=? with the guid bound.
     */
    public void updateIntField(SQLiteDatabase db, String filterField, String filterValue,
                               String field, int newValue, String tableName) {
        db.execSQL(CallForwardingDbHelper.SQL_UPDATE + tableName + " " +
                CallForwardingDbHelper.SQL_SET + field +
                "=" + newValue + " " + CallForwardingDbHelper.SQL_WHERE + filterField + "=?",
                new Object[]{filterValue});
    }
    /**
     * Opens a writable handle, drops and recreates the table, then closes the handle, so all rows
     * are lost.
     */
    public void recreateTable() {
        SQLiteDatabase db = getWritableDatabase();
        recreateTable(db);
        db.close();
    }

    /**
     * The drop must run first because the CREATE TABLE statement has no IF NOT EXISTS and would
     * fail on a table that already exists.
     */
    private void recreateTable(SQLiteDatabase db)
    {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Passes straight through to db.query on the caller's handle; the caller closes the returned
     * Cursor and the database.
     */
    public Cursor getCursorWithData(String table, String[] columns,
                                    String selection, String[] selectionArgs, String groupBy,
                                    String having, String orderBy, SQLiteDatabase db) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Maps each RtuCallForwardingInfo getter to its column. Boolean flags are converted by
     * Utils.getIntFromBool and enums are stored as their numeric codes. The method returns true
     * whatever db.insert reports.
     */
    public boolean insert(SQLiteDatabase db, RtuCallForwardingInfo rtuCallForwardingInfo) {
        ContentValues values = new ContentValues();
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID, rtuCallForwardingInfo.getGuid());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TYPE, rtuCallForwardingInfo.getType().getCallForwardingType());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DEFAULT, Utils.getIntFromBool(rtuCallForwardingInfo.isDefault()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_ENABLED, Utils.getIntFromBool(rtuCallForwardingInfo.isIsEnabled()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_PRIORITY, rtuCallForwardingInfo.getPriority());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_CONDITION, rtuCallForwardingInfo.getCondition().getCallForwardingCondition());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED, Utils.getIntFromBool(rtuCallForwardingInfo.isTimeEnabled()));
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_FROM, rtuCallForwardingInfo.getFromTime());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_TO, rtuCallForwardingInfo.getToTime());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED, Utils.getIntFromBool(rtuCallForwardingInfo.isDaysEnabled()));
        // All selected days are stored together as the single integer bit mask from
        // getCallForwardingDaysBitMask.
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_DAYS, rtuCallForwardingInfo.getCallForwardingDaysBitMask());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_FROM, rtuCallForwardingInfo.getFromNumber());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_TO, rtuCallForwardingInfo.getToNumber());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIMER, rtuCallForwardingInfo.getUnansweredTimer());
        values.put(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC, Utils.getIntFromBool(rtuCallForwardingInfo.isSync()));
        db.insert(CallForwardingEntry.TABLE_NAME, CallForwardingEntry.COLUMN_NAME_NULLABLE, values);

        return true;
    }
    /**
     * name is concatenated into the DELETE statement, so it must be the name of an existing table.
     * VACUUM afterwards rebuilds the file to give back the freed space, and it cannot run inside a
     * transaction.
     */
    public void clearTable(String name) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(SQL_DELETE_TABLE + name);
        db.execSQL(SQL_VACUUM);
        db.close();
    }
    /**
     * Deletes every row with that guid, so duplicates are removed together; the caller's handle
     * stays open.
     */
    public void remove(String guid, SQLiteDatabase db) {
        db.delete(CallForwardingEntry.TABLE_NAME, CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID+"=?", new String[]{guid});
    }


}
