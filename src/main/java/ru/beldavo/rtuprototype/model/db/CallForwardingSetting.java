/*
 * Names the callforwarding table and its columns for CallForwardingDbHelper, which builds its
 * CREATE TABLE statement, its ContentValues keys and its guid filter from these constants.
 * CallForwardingEntry inherits _ID from BaseColumns, and that column serves as the integer primary
 * key.
 */
package ru.beldavo.rtuprototype.model.db;

import android.provider.BaseColumns;

public class CallForwardingSetting {


    public CallForwardingSetting() {
    }


    /**
     * Holds only constants and is abstract, so it is never instantiated. The string values are the
     * actual SQL identifiers, so renaming one changes the schema that existing databases are
     * expected to have.
     */
    public static abstract class CallForwardingEntry implements BaseColumns {

        public static final String TABLE_NAME = "callforwarding";
        /**
         * Passed as the nullColumnHack argument of SQLiteDatabase.insert, which uses it only when
         * the inserted values are empty.
         */
        public static final String COLUMN_NAME_NULLABLE = "null";
        public static final String COLUMN_NAME_CALLFORWARDING_GUID = "guid";
        public static final String COLUMN_NAME_CALLFORWARDING_TYPE = "type";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_DEFAULT = "is_default";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_ENABLED = "is_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_PRIORITY = "priority";
        public static final String COLUMN_NAME_CALLFORWARDING_CONDITION = "condition";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED = "is_time_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_TIME_FROM = "time_from";
        public static final String COLUMN_NAME_CALLFORWARDING_TIME_TO = "time_to";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED = "is_days_enabled";
        public static final String COLUMN_NAME_CALLFORWARDING_DAYS = "days";
        public static final String COLUMN_NAME_CALLFORWARDING_NUMBER_FROM = "number_from";
        public static final String COLUMN_NAME_CALLFORWARDING_NUMBER_TO = "number_to";
        public static final String COLUMN_NAME_CALLFORWARDING_TIMER = "timer";
        public static final String COLUMN_NAME_CALLFORWARDING_IS_SYNC = "is_sync";
    }
}
