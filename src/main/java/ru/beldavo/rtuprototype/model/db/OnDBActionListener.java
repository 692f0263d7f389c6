/*
 * Callbacks that CallLogDbHelper sends after flag updates and row deletions.
 */
package ru.beldavo.rtuprototype.model.db;

public interface OnDBActionListener {
    /**
     * hasNewEntry is true when some row still has is_new_entry 1.
     */
    void onDBValueUpdated(boolean hasNewEntry);
    void onDBCallLogRemoved();
}
