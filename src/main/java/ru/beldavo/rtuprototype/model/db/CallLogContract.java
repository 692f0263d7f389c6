/*
 * Names the calllog table and its columns. CallLogDbHelper uses them for its schema, its version 4
 * migration, its queries and its updates, and _ID comes from BaseColumns.
 */
package ru.beldavo.rtuprototype.model.db;

import android.provider.BaseColumns;

public class CallLogContract {


    public CallLogContract() {
    }


    public static abstract class CallLogEntry implements BaseColumns {

        public static final String TABLE_NAME = "calllog";
        public static final String COLUMN_NAME_NULLABLE = "null";
        public static final String COLUMN_NAME_CALL_FROM = "call_from";
        public static final String COLUMN_NAME_CALL_TO = "call_to";
        public static final String COLUMN_NAME_CALL_DIRECTION = "call_direction";
        public static final String COLUMN_NAME_CALL_STATUS = "call_status";
        public static final String COLUMN_NAME_CALL_TIMESTAMP = "call_timestamp";
        public static final String COLUMN_NAME_CALL_DURATION = "call_duration";
        public static final String COLUMN_NAME_CALL_REASON = "call_reason";
        /**
         * call_id, is_new_entry and call_guid are the three columns that onUpgrade adds to tables
         * created before version 4.
         */
        public static final String COLUMN_NAME_CALL_ID = "call_id";
        public static final String COLUMN_NAME_IS_NEW_ENTRY = "is_new_entry";
        public static final String COLUMN_NAME_CALL_GUID = "call_guid";

    }
}
