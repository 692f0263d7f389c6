/*
 * Holds one connection state under the object's lock and raises a status event after each real
 * change. A call with the current value returns at once, so listeners hear only transitions. The
 * event is raised after the lock is released, so a listener that reads getStatus does not wait on
 * the thread that changed it.
 */
package ru.beldavo.rtuprototype.core;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * The app's connection state: RTU registration, then SIP registration. Every change raises 1005
 * (EVENT_UPDATE_STATUS), so the status notification follows it.
 */
public class ConnectionStatus {

    public enum Status { None, Offline, ConnectingRtu, ConnectingSip, Connected, SipRegistrationError, RtuRegistrationError }

    private final SoftphoneManager mSoftphoneManager;
    /**
     * Starts at None, and SoftphoneManager.destroy reports Offline only once the state has left
     * None.
     */
    private Status mStatus = Status.None;

    public ConnectionStatus(SoftphoneManager softphoneManager) {
        mSoftphoneManager = softphoneManager;
    }

    public synchronized Status getStatus() {
        return mStatus;
    }

    public void escalateStatus(Status status) {
        synchronized (this) {
            if (mStatus == status) {
                return;
            }
            RtuLog.i("ConnectionStatus: " + mStatus + " -> " + status);
            mStatus = status;
        }
        // With no event manager the new value is still stored; only the broadcast is skipped.
        if (mSoftphoneManager.getEventManager() != null) {
            RtuLog.i("RAISE_EVENT", "ConnectionStatus -> EVENT_UPDATE_STATUS");
            mSoftphoneManager.getEventManager().raiseNewEvent(1005);
        }
    }
}
