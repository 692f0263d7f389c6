/*
 * Single-method callback invoked before handled server missed calls are deleted.
 */
package ru.beldavo.rtuprototype;

public interface OnNeedToRefreshCallLogListListener {
    public void onNeedToRefreshCallLogList();
}
