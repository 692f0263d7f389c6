/*
 * Declares a callback that receives missed calls stored on the server, along with a handler for
 * refreshing the call log list.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.util.ArrayList;

import ru.beldavo.rtuprototype.OnNeedToRefreshCallLogListListener;

public interface OnServerMissedCallsActionListener {
    public void onServerMissedCallStored(ArrayList<RtuServerMissedCallInfo> missedCalls,
            OnNeedToRefreshCallLogListListener callbackHandler);
}
