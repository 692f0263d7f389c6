/*
 * Keeps the softphone's call-forwarding rules and do-not-disturb (DND) state in step across three
 * stores: a flat list, four lists grouped by condition, and a SQLite table reached through
 * CallForwardingDbHelper. The flat list and the condition lists are rebuilt from each other:
 * recreateListsByCondition splits and renumbers, and recreateGeneralListFromChildren joins them in
 * a fixed order. Background AsyncTasks talk to the server profile and report through
 * OnCallForwardingUpdatedListener. Each task is held in a field so a cancel method can reach it,
 * and onPostExecute clears that field. A fetch empties the table and refills it with rows marked
 * synced. A sync saves the joined local lists first, then deletes, creates and edits rules on the
 * server, and marks rows synced or not by the result.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.conn.HttpHostConnectException;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.db.CallForwardingDbHelper;
import ru.beldavo.rtuprototype.model.db.CallForwardingSetting.CallForwardingEntry;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class CallForwardingManager {
    /**
     * Kept for the connectivity checks and toasts; the database helper takes the application
     * context instead.
     */
    private Context mContext;
    private SoftphoneManager mSoftphoneManager;
    private final CallForwardingDbHelper mDbHelper;
    /**
     * Each task field holds the last started task of its kind, so the matching cancel method can
     * stop it; onPostExecute sets it back to null.
     */
    private GetDNDSettingTask mGetDNDStatusTask;
    private GetCallForwardingsSettingTask mGetCallForwardingsTask;
    private EditDNDSettingTask mEditDNDSettingTask;
    private SyncCallForwardingsSettingTask mSyncCallForwardingsSettingTask;
    /**
     * Flat list of every rule, filled from the database or the server. getCallForwardingItemByGuid
     * searches it, and recreateListsByCondition(null) splits it.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsList = new ArrayList<RtuCallForwardingInfo>();
    /**
     * The four condition lists partition the flat list by condition. Getters hand out these live
     * objects, not copies, so callers' edits change them directly.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsAlwaysConditionList = new ArrayList<RtuCallForwardingInfo>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnansweredConditionList = new ArrayList<RtuCallForwardingInfo>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnreachableConditionList = new ArrayList<RtuCallForwardingInfo>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsBusyConditionList = new ArrayList<RtuCallForwardingInfo>();

    public CallForwardingManager(Context context) {
        mContext = context;
        mSoftphoneManager = SoftphoneManager.get(context);
        // The helper is created once and is final. Each method opens its own database handle and
        // closes it when done.
        mDbHelper = new CallForwardingDbHelper(context.getApplicationContext());
    }

    /**
     * cancel(true) lets AsyncTask interrupt the worker thread if it is already running. It is a
     * no-op when no task of this kind has been started.
     */
    public void cancelGetDNDStatusTask() {
        if (mGetDNDStatusTask != null) {
            mGetDNDStatusTask.cancel(true);
        }
    }

    public void cancelGetCallForwardingsTask() {
        if (mGetCallForwardingsTask != null) {
            mGetCallForwardingsTask.cancel(true);
        }
    }

    public void cancelSyncCallForwardingsSettingTask() {
        if (mSyncCallForwardingsSettingTask != null) {
            mSyncCallForwardingsSettingTask.cancel(true);
        }
    }

    /**
     * Concatenates the condition lists in the fixed order always, unanswered, unreachable, busy.
     * Empty lists add nothing, so the result is empty when all four are empty. Items keep the
     * order they have inside each list, which is descending priority after
     * recreateListsByCondition.
     */
    private ArrayList<RtuCallForwardingInfo> recreateGeneralListFromChildren() {
        ArrayList<RtuCallForwardingInfo> resultList = new ArrayList<RtuCallForwardingInfo>();
        if (!mRtuCallForwardingsAlwaysConditionList.isEmpty()) {
            resultList.addAll(mRtuCallForwardingsAlwaysConditionList);
        }
        if (!mRtuCallForwardingsUnansweredConditionList.isEmpty()) {
            resultList.addAll(mRtuCallForwardingsUnansweredConditionList);
        }
        if (!mRtuCallForwardingsUnreachableConditionList.isEmpty()) {
            resultList.addAll(mRtuCallForwardingsUnreachableConditionList);
        }
        if (!mRtuCallForwardingsBusyConditionList.isEmpty()) {
            resultList.addAll(mRtuCallForwardingsBusyConditionList);
        }
        return resultList;
    }

    /**
     * Reads every row of the table into a new list, converting stored ints to booleans, conditions
     * and types through the Utils and enum helpers. It then replaces the flat list. The condition
     * lists are left untouched, so call recreateListsByCondition(null) afterwards to regroup them.
     */
    public void recreateGeneralListFromDB() {
        ArrayList<RtuCallForwardingInfo> resultList = new ArrayList<RtuCallForwardingInfo>();
        SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase();
        Cursor cursor = mDbHelper.getCursorWithData(CallForwardingEntry.TABLE_NAME, null, null, null, null, null, null, dbReadable);
        if (cursor != null) {
            int getFromColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_FROM);
            int getToColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_NUMBER_TO);
            int getFromTimeColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_FROM);
            int getToTimeColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIME_TO);
            int getGuidColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID);
            int getIsDefaultColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DEFAULT);
            int getIsDaysEnabledColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_DAYS_ENABLED);
            int getIsTimeEnabledColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_TIME_ENABLED);
            int getIsSyncColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC);
            int getPriorityColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_PRIORITY);
            int getTimerColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TIMER);
            int getTypeColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_TYPE);
            int getIsEnabledColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_ENABLED);
            int getConditionColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_CONDITION);
            int getDayBitMaskColumnIndx = cursor.getColumnIndexOrThrow(CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_DAYS);
            // On an empty table moveToFirst fails, and the flat list becomes empty.
            if (cursor.moveToFirst()) {
                do {
                    RtuCallForwardingInfo currentItem = new RtuCallForwardingInfo(
                            cursor.getString(getFromColumnIndx),
                            cursor.getString(getToColumnIndx),
                            cursor.getString(getFromTimeColumnIndx),
                            cursor.getString(getToTimeColumnIndx),
                            cursor.getInt(getDayBitMaskColumnIndx),
                            Utils.getBoolFromInt(cursor.getInt(getIsEnabledColumnIndx)),
                            Utils.getBoolFromInt(cursor.getInt(getIsDaysEnabledColumnIndx)),
                            Utils.getBoolFromInt(cursor.getInt(getIsTimeEnabledColumnIndx)),
                            RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(cursor.getInt(getConditionColumnIndx)),
                            cursor.getInt(getPriorityColumnIndx),
                            cursor.getInt(getTimerColumnIndx),
                            RtuCallForwardingInfo.CallForwardingType.getCallForwardingTypeByInteger(cursor.getInt(getTypeColumnIndx)),
                            cursor.getString(getGuidColumnIndx),
                            Utils.getBoolFromInt(cursor.getInt(getIsSyncColumnIndx)),
                            Utils.getBoolFromInt(cursor.getInt(getIsDefaultColumnIndx))
                    );
                    resultList.add(currentItem);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbReadable.close();
        // Clearing the old list before replacing it also empties any list object a caller got
        // earlier from getRtuCallForwardingsList.
        mRtuCallForwardingsList.clear();
        mRtuCallForwardingsList = resultList;
    }

    /**
     * Same as updateDNDStatus(listener) with no listener. The fetched state is still stored in
     * settings and broadcast as an event.
     */
    public void updateDNDStatus() {
        updateDNDStatus(null);
    }

    /**
     * Maps a numeric index to a condition list: 0 always, 1 unanswered, 2 unreachable, 3 busy. Any
     * other value, negative ones included, falls back to the always list. It returns the live
     * list, not a copy.
     */
    public ArrayList<RtuCallForwardingInfo> getListByType(int type) {
        ArrayList<RtuCallForwardingInfo> resultArray = new ArrayList<RtuCallForwardingInfo>();
        switch (type) {
            case 0: {
                resultArray = getRtuCallForwardingsAlwaysConditionList();
                break;
            }
            case 1: {
                resultArray = getRtuCallForwardingsUnansweredConditionList();
                break;
            }
            case 2: {
                resultArray = getRtuCallForwardingsUnreachableConditionList();
                break;
            }
            case 3: {
                resultArray = getRtuCallForwardingsBusyConditionList();
                break;
            }
            default: {
                resultArray = getRtuCallForwardingsAlwaysConditionList();
                break;
            }
        }
        return resultArray;
    }

    /**
     * Offline, no task starts and the listener is told false straight away. Online, the result
     * arrives later from the background task.
     */
    public void updateDNDStatus(OnCallForwardingUpdatedListener listener) {
        if (Utils.isNetworkConnected(mContext)) {
            mGetDNDStatusTask = new GetDNDSettingTask(listener);
            mGetDNDStatusTask.execute();
        } else {
            if (listener != null) {
                listener.onDNDStatusUpdated(false);
            }
        }
    }

    /**
     * Offline, nothing happens at all: no progress bar, and no listener call. progressBarView must
     * be non-null, because the task shows and hides it.
     */
    public void updateCallForwardingsList(View progressBarView, OnCallForwardingUpdatedListener listener) {
        if (Utils.isNetworkConnected(mContext)) {
            mGetCallForwardingsTask = new GetCallForwardingsSettingTask(progressBarView, listener);
            mGetCallForwardingsTask.execute();
        }
    }

    public void cancelEditDNDSettingTask() {
        if (mEditDNDSettingTask != null) {
            mEditDNDSettingTask.cancel(true);
        }
    }

    /**
     * Static so callers without a manager instance can show the DND error message.
     */
    public static void showDNDErrorToast(Context context) {
        Toast.makeText(
                context,
                context.getString(R.string.do_not_disturb_error),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Offline, only a toast is shown and the listener is not called.
     */
    public void syncCallForwardings(View progressBarView, OnCallForwardingUpdatedListener listener) {
        if (Utils.isNetworkConnected(mContext)) {
            mSyncCallForwardingsSettingTask = new SyncCallForwardingsSettingTask(progressBarView, listener);
            mSyncCallForwardingsSettingTask.execute();
        } else {
            Toast.makeText(
                    mContext,
                    R.string.call_forwarding_sync_network_error,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Offline, it shows the toast and also reports false, so a caller waiting on the listener, for
     * instance to reset a switch, still gets an answer.
     */
    public void editDNDStatus(boolean isEnabled, OnCallForwardingUpdatedListener listener) {
        if (Utils.isNetworkConnected(mContext)) {
            mEditDNDSettingTask = new EditDNDSettingTask(isEnabled, listener);
            mEditDNDSettingTask.execute();
        } else {
            Toast.makeText(
                    mContext,
                    R.string.call_forwarding_sync_network_error,
                    Toast.LENGTH_LONG)
                    .show();
            if (listener != null) {
                listener.onDNDStatusUpdated(false);
            }
        }
    }

    /**
     * Returns the live condition list for the four known conditions. Any other condition, null
     * included, gets the whole flat list instead.
     */
    public ArrayList<RtuCallForwardingInfo> getListByCondition(RtuCallForwardingInfo.CallForwardingCondition condition) {
        ArrayList<RtuCallForwardingInfo> callForwardingsList = new ArrayList<RtuCallForwardingInfo>();
        if (condition == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            callForwardingsList = getRtuCallForwardingsAlwaysConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            callForwardingsList = getRtuCallForwardingsBusyConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            callForwardingsList = getRtuCallForwardingsUnansweredConditionList();
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            callForwardingsList = getRtuCallForwardingsUnreachableConditionList();
        } else {
            callForwardingsList = getRtuCallForwardingsList();
        }
        return callForwardingsList;
    }

    /**
     * Replaces the list reference for one of the four conditions. Any other condition is silently
     * ignored. The flat list is not rebuilt here; syncing or storing rebuilds it from these lists.
     */
    public void setListByCondition(RtuCallForwardingInfo.CallForwardingCondition condition, ArrayList<RtuCallForwardingInfo> list) {
        if (condition == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            mRtuCallForwardingsAlwaysConditionList = list;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            mRtuCallForwardingsBusyConditionList = list;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            mRtuCallForwardingsUnansweredConditionList = list;
        } else if (condition == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            mRtuCallForwardingsUnreachableConditionList = list;
        }
    }

    /**
     * Linear search of the flat list for the first item whose guid equals the argument. It returns
     * null when nothing matches.
     */
    public RtuCallForwardingInfo getCallForwardingItemByGuid(String guid) {
        RtuCallForwardingInfo resultItem = null;
        for (RtuCallForwardingInfo currentItem : mRtuCallForwardingsList) {
            if (currentItem.getGuid().equals(guid)) {
                resultItem = currentItem;
                break;
            }
        }
        return resultItem;
    }

    /**
     * Reads only the sync column of every row and stops at the first row whose flag reads false.
     * An empty table returns false. The finally block closes the cursor even if a read throws.
     */
    public boolean hasSyncErrorsInDb() {
        boolean result = false;
        String[] projectionColumns = {CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC};
        SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase();
        Cursor cursor = mDbHelper.getCursorWithData(CallForwardingEntry.TABLE_NAME, projectionColumns, null, null, null, null, null, dbReadable);
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (!Utils.getBoolFromInt(cursor.getInt(0))) {
                        result = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            Utils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Splits the source into the four condition lists, then sorts each by descending priority and
     * renumbers it. A null source means the current flat list. Items with any other condition land
     * in no list.
     */
    public void recreateListsByCondition(ArrayList<RtuCallForwardingInfo> paramSourceList) {
        ArrayList<RtuCallForwardingInfo> sourceList = paramSourceList;
        if (sourceList == null) {
            sourceList = getRtuCallForwardingsList();
        }

        // The condition lists are cleared in place, not replaced, so references handed out by the
        // getters see the new contents.
        mRtuCallForwardingsAlwaysConditionList.clear();
        mRtuCallForwardingsUnansweredConditionList.clear();
        mRtuCallForwardingsUnreachableConditionList.clear();
        mRtuCallForwardingsBusyConditionList.clear();
        for (int i = 0; i < sourceList.size(); i++) {
            RtuCallForwardingInfo currentItem = sourceList.get(i);
            if (currentItem.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
                mRtuCallForwardingsAlwaysConditionList.add(currentItem);
            } else if (currentItem.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mRtuCallForwardingsUnansweredConditionList.add(currentItem);
            } else if (currentItem.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
                mRtuCallForwardingsUnreachableConditionList.add(currentItem);
            } else if (currentItem.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
                mRtuCallForwardingsBusyConditionList.add(currentItem);
            }
        }

        // After this step, each list of n items has priorities n*100 down to 100, in steps of 100.
        setNewPriorityForList(mRtuCallForwardingsAlwaysConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnansweredConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnreachableConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsBusyConditionList, true);
    }

    /**
     * Sorts the list in place, ascending by priority, then reverses it so the highest priority
     * comes first. Priorities 50, 300, 100 end as 300, 100, 50. Because the sort is stable, equal
     * priorities end up in reverse input order. It returns the same list object.
     */
    private static List<RtuCallForwardingInfo> sortCallForwardingsListByPriority(List<RtuCallForwardingInfo> list) {
        Collections.sort(list, new Comparator<RtuCallForwardingInfo>() {
            @Override
            public int compare(RtuCallForwardingInfo lhs, RtuCallForwardingInfo rhs) {
                return Long.valueOf(lhs.getPriority()).compareTo(Long.valueOf(rhs.getPriority()));
            }
        });
        Collections.reverse(list);
        return list;
    }

    /**
     * Rewrites priorities by position: the first item gets size*100, and each next one 100 less.
     * Three items get 300, 200, 100. Passing false keeps the current order and only renumbers, so
     * the caller's ordering becomes the stored priority.
     */
    public void setNewPriorityForList(ArrayList<RtuCallForwardingInfo> list, boolean isNeedToSortFirst) {
        if (isNeedToSortFirst) {
            sortCallForwardingsListByPriority(list);
        }
        // taken after the sort: only Android's sort for targetSdk <= 25 leaves an earlier iterator valid
        ListIterator<RtuCallForwardingInfo> iter = list.listIterator();
        // An empty list skips the loop, and nothing changes.
        int multiplier = list.size();
        while (iter.hasNext()) {
            RtuCallForwardingInfo currentItem = iter.next();
            currentItem.setPriority(multiplier * 100);
            multiplier--;
            // setPriority already changed the item, so iter.set stores the same object back and
            // leaves the list unchanged.
            iter.set(currentItem);
        }
    }

    /**
     * Writes the given int into the sync column of each row whose guid matches an item, for all
     * items, using one writable handle that is closed at the end.
     */
    private void updateIntegerDBSyncValue(ArrayList<RtuCallForwardingInfo> list, int value) {
        SQLiteDatabase dbWritable = mDbHelper.getWritableDatabase();
        for (RtuCallForwardingInfo currentItem : list) {
            mDbHelper.updateIntField(
                    dbWritable,
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID,
                    currentItem.getGuid(),
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_IS_SYNC,
                    value,
                    CallForwardingEntry.TABLE_NAME
            );
        }
        dbWritable.close();
    }

    /**
     * Writes each item to the table by guid and rebuilds the flat list from the items written.
     * With isClearSync set, the input is first regrouped, renumbered and joined, so it is stored
     * in condition order with fresh priorities.
     */
    public void storeCallForwardingSettingsList(ArrayList<RtuCallForwardingInfo> paramList, boolean isClearSync) {
        ArrayList<RtuCallForwardingInfo> list = paramList;
        // recreateListsByCondition treats a null list as the flat list. This must run before the
        // flat list is cleared a few lines down.
        if (isClearSync) {
            recreateListsByCondition(list);
            list = recreateGeneralListFromChildren();
        }
        String[] projectionColumns = {CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID};
        SQLiteDatabase dbWritable = mDbHelper.getWritableDatabase();
        // The flat list is emptied before the loop. Passing the flat list itself as the argument
        // would leave nothing to iterate, so callers pass a copy.
        mRtuCallForwardingsList.clear();
        for (RtuCallForwardingInfo currentItem : list) {
            Cursor cursor = mDbHelper.getCursorWithData(
                    CallForwardingEntry.TABLE_NAME,
                    projectionColumns,
                    CallForwardingEntry.COLUMN_NAME_CALLFORWARDING_GUID + "=?",
                    new String[]{currentItem.getGuid()},
                    null,
                    null,
                    null,
                    dbWritable
            );
            // A guid not yet in the table is inserted. After a server fetch (isClearSync) such
            // items are marked synced first. An existing row is replaced by the item, edits of
            // synced rules included. Every item still goes into the in-memory list.
            if (!cursor.moveToFirst()) {
                if (isClearSync) {
                    currentItem.setIsSync(true);
                }
                mDbHelper.insert(dbWritable, currentItem);
            } else {
                do {
                    mDbHelper.remove(currentItem.getGuid(), dbWritable);
                    mDbHelper.insert(dbWritable, currentItem);
                } while (cursor.moveToNext());
            }
            // The item is added whether it was inserted or replaced, so the flat list ends up
            // holding exactly the stored items, in input order.
            mRtuCallForwardingsList.add(currentItem);
            cursor.close();
        }
        dbWritable.close();
    }

    /**
     * Fetches DND state from the server, saves it to settings, and broadcasts event 1070 with the
     * IS_DO_NOT_DISTURB_ENABLED_EXTRA flag.
     */
    private class GetDNDSettingTask extends AsyncTask<Void, Void, Void> {
        OnCallForwardingUpdatedListener mListener;

        GetDNDSettingTask(OnCallForwardingUpdatedListener listener) {
            super();
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isSuccessful = false;
            boolean isDNDEnabled;

            try {
                // A null result leaves isSuccessful false. No settings change and no event is
                // raised, but the listener is still told false.
                RtuCallForwardingInfo callForwardingInfo = mSoftphoneManager.getProfile().getDoNotDisturbSettings();
                if (callForwardingInfo != null) {
                    isDNDEnabled = callForwardingInfo.isEnabled();
                    mSoftphoneManager.getSettings().setDoNotDisturbOption(isDNDEnabled);
                    Intent callForwardingUpdatedEvent = new Intent();
                    callForwardingUpdatedEvent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", isDNDEnabled);
                    mSoftphoneManager.getEventManager().raiseNewEvent(1070, callForwardingUpdatedEvent);
                    isSuccessful = true;
                }
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("GetDNDSetting: network error", e);
            } catch (RtuParserErrorException e) {
                RtuLog.e("GetDNDSetting: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
            } catch (RtuConnectionException e) {
                RtuLog.e("GetDNDSetting: connection exception: ", e);
                RtuLog.e("response: " + e.response);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("GetDNDSetting: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
            } catch (HttpHostConnectException e) {
                RtuLog.e("GetDNDSetting: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
            } finally {
                // The finally block runs on the worker thread, so the listener is called there,
                // not on the UI thread. setIsDNDEnabled records whether the fetch worked, not the
                // DND value, and only when a listener was given.
                if (mListener != null) {
                    mSoftphoneManager.getSettings().setIsDNDEnabled(isSuccessful);
                    mListener.onDNDStatusUpdated(isSuccessful);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the field here marks the task finished; a cancelled task skips
            // onPostExecute.
            mGetDNDStatusTask = null;
            super.onPostExecute(result);
        }
    }

    /**
     * Replaces every local rule with the server's list. It shows progressBarView while it runs,
     * and the listener gets true or false on the worker thread.
     */
    private class GetCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {
        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;

        GetCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            super();
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread before the background work starts, so the
            // progress bar appears at once.
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<RtuCallForwardingInfo> callForwardingInfoList =
                        mSoftphoneManager.getProfile().getCallForwardingSettings();
                // Nothing local is cleared until the server call has returned without throwing. A
                // failed fetch leaves the list and table as they were.
                mRtuCallForwardingsList.clear();
                mDbHelper.clearTable(CallForwardingEntry.TABLE_NAME);
                // With isClearSync true, each item is regrouped and renumbered, and because the
                // table was just emptied, every row is inserted and marked synced.
                storeCallForwardingSettingsList(callForwardingInfoList, true);
                // store has already rebuilt the flat list in condition order. Regrouping it
                // refreshes the condition lists from that final list.
                recreateListsByCondition(null);
                mListener.onCallForwardingsUpdated(true);
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("GetCallForwardings: network error", e);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuParserErrorException e) {
                RtuLog.e("GetCallForwardings: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuConnectionException e) {
                RtuLog.e("GetCallForwardings: connection exception: ", e);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("GetCallForwardings: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (HttpHostConnectException e) {
                RtuLog.e("GetCallForwardings: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
                mListener.onCallForwardingsUpdated(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, whether the fetch succeeded or not, so
            // the progress bar is always hidden.
            mProgressBarView.setVisibility(View.GONE);
            mGetCallForwardingsTask = null;
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the current DND rule to get its guid, then asks the server to set it to mIsEnabled.
     */
    private class EditDNDSettingTask extends AsyncTask<Void, Void, Void> {
        boolean mIsEnabled;
        OnCallForwardingUpdatedListener mListener;

        EditDNDSettingTask(boolean isEnabled, OnCallForwardingUpdatedListener listener) {
            super();
            mIsEnabled = isEnabled;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isSuccesfullyEdited = false;

            try {
                // Without a DND rule on the server there is no guid to edit, so the listener is
                // told false.
                RtuCallForwardingInfo callForwardingInfo = mSoftphoneManager.getProfile().getDoNotDisturbSettings();
                if (callForwardingInfo != null) {
                    isSuccesfullyEdited = mSoftphoneManager.getProfile()
                            .editDoNotDisturbSettings(mIsEnabled, callForwardingInfo.getGuid());
                    // Settings and the 1070 event are updated only after the server confirms the
                    // edit, so local state never shows a value the server rejected.
                    if (isSuccesfullyEdited) {
                        Intent callForwardingUpdatedEvent = new Intent();
                        callForwardingUpdatedEvent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", mIsEnabled);
                        mSoftphoneManager.getSettings().setDoNotDisturbOption(mIsEnabled);
                        mSoftphoneManager.getEventManager().raiseNewEvent(1070, callForwardingUpdatedEvent);
                    }
                }
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("EditDNDSetting: network error", e);
            } catch (RtuParserErrorException e) {
                RtuLog.e("EditDNDSetting: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
            } catch (RtuConnectionException e) {
                RtuLog.e("EditDNDSetting: connection exception: ", e);
                RtuLog.e("response: " + e.response);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("EditDNDSetting: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
            } catch (HttpHostConnectException e) {
                RtuLog.e("EditDNDSetting: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
            } finally {
                // Always reports the edit result, on the worker thread. Any caught exception
                // leaves the result false.
                if (mListener != null) {
                    mListener.onDNDStatusUpdated(isSuccesfullyEdited);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mEditDNDSettingTask = null;
            super.onPostExecute(result);
        }
    }

    /**
     * Pushes the local rule set to the server and records the result in each row's sync flag.
     */
    private class SyncCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {
        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;

        SyncCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            super();
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The flat list is rebuilt from the condition lists, so what is saved and sent is
                // what the condition lists hold, ordered always, unanswered, unreachable, busy.
                mRtuCallForwardingsList = recreateGeneralListFromChildren();

                // A copy, because storeCallForwardingSettingsList clears the flat list before
                // walking its argument. It then adds each item back, so the flat list again holds
                // the same items.
                ArrayList<RtuCallForwardingInfo> storeSourceList =
                        new ArrayList<RtuCallForwardingInfo>(mRtuCallForwardingsList);
                // Local edits are written to the database before any network call, so they survive
                // if the server steps below fail or throw. The table is emptied first, so a deleted
                // rule leaves no row behind.
                mDbHelper.clearTable(CallForwardingEntry.TABLE_NAME);
                storeCallForwardingSettingsList(storeSourceList, false);

                // The server list is fetched after the local save, so a failure here still leaves
                // local edits in the table with their current sync flags.
                ArrayList<RtuCallForwardingInfo> serverList =
                        mSoftphoneManager.getProfile().getCallForwardingSettings();
                ArrayList<RtuCallForwardingInfo> defaultCallForwardingInfos =
                        new ArrayList<RtuCallForwardingInfo>();
                ArrayList<RtuCallForwardingInfo> editableCallForwardingInfos =
                        new ArrayList<RtuCallForwardingInfo>();
                // Default rules are kept and edited on the server. Every other local rule is
                // created anew. Server rules whose guid matches a local default are dropped from
                // serverList, so they are not deleted. Example: server g1, g2, g3 and local
                // default g1 plus rules A and B; g2 and g3 are deleted, A and B are created, and
                // g1 is edited.
                for (RtuCallForwardingInfo forwardingInfo: mRtuCallForwardingsList) {
                    if (forwardingInfo.isDefault()) {
                        defaultCallForwardingInfos.add(forwardingInfo);
                        for (int i = 0; i < serverList.size(); i++) {
                            RtuCallForwardingInfo info = serverList.get(i);
                            if (forwardingInfo.getGuid().equals(info.getGuid())) {
                                serverList.remove(i);
                            }
                        }
                    } else {
                        editableCallForwardingInfos.add(forwardingInfo);
                    }
                }

                // The calls run in order and stop at the first false, so a failed delete skips
                // create and edit. Any false marks every row unsynced.
                if (mSoftphoneManager.getProfile().deleteCallForwardingSettings(serverList) &&
                    mSoftphoneManager.getProfile().createCallForwardingSettings(editableCallForwardingInfos) &&
                    mSoftphoneManager.getProfile().editCallForwardingSettings(defaultCallForwardingInfos))
                {
                    // Every row is flagged 1 only when all three server calls returned true. The
                    // in-memory items' own sync fields are not changed here.
                    updateIntegerDBSyncValue(mRtuCallForwardingsList, 1);
                    mListener.onCallForwardingsUpdated(true);
                } else {
                    updateIntegerDBSyncValue(mRtuCallForwardingsList, 0);
                    mListener.onCallForwardingsUpdated(false);
                }
            } catch (RtuNetworkErrorException e) {
                // A thrown exception skips both flag updates, so rows keep the sync values they
                // were stored with.
                RtuLog.e("SyncCallForwardings: network error", e);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuParserErrorException e) {
                RtuLog.e("SyncCallForwardings: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuConnectionException e) {
                RtuLog.e("SyncCallForwardings: connection exception: ", e);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("SyncCallForwardings: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
                mListener.onCallForwardingsUpdated(false);
            } catch (HttpHostConnectException e) {
                RtuLog.e("SyncCallForwardings: host connection exception: ", e);
                RtuLog.e("response: " + e.getMessage());
                mListener.onCallForwardingsUpdated(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressBarView.setVisibility(View.GONE);
            mSyncCallForwardingsSettingTask = null;
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the live flat list. recreateGeneralListFromDB and sync replace this reference, so a
     * list obtained earlier can go stale.
     */
    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsList() {
        return mRtuCallForwardingsList;
    }


    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsAlwaysConditionList() {
        return mRtuCallForwardingsAlwaysConditionList;
    }


    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnansweredConditionList() {
        return mRtuCallForwardingsUnansweredConditionList;
    }


    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnreachableConditionList() {
        return mRtuCallForwardingsUnreachableConditionList;
    }


    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsBusyConditionList() {
        return mRtuCallForwardingsBusyConditionList;
    }

    /**
     * The setters replace references without rebuilding the other lists, so the flat list and the
     * condition lists can disagree until recreateListsByCondition or
     * recreateGeneralListFromChildren runs.
     */
    public void setRtuCallForwardingsList(ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsList) {
        this.mRtuCallForwardingsList = mRtuCallForwardingsList;
    }

    public void setRtuCallForwardingsAlwaysConditionList(ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsAlwaysConditionList) {
        this.mRtuCallForwardingsAlwaysConditionList = mRtuCallForwardingsAlwaysConditionList;
    }

    public void setRtuCallForwardingsUnansweredConditionList(ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnansweredConditionList) {
        this.mRtuCallForwardingsUnansweredConditionList = mRtuCallForwardingsUnansweredConditionList;
    }

    public void setRtuCallForwardingsUnreachableConditionList(ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnreachableConditionList) {
        this.mRtuCallForwardingsUnreachableConditionList = mRtuCallForwardingsUnreachableConditionList;
    }

    public void setRtuCallForwardingsBusyConditionList(ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsBusyConditionList) {
        this.mRtuCallForwardingsBusyConditionList = mRtuCallForwardingsBusyConditionList;
    }
}
