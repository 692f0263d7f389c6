package ru.beldavo.rtuprototype.core;

/**
 * Results of CallForwardingManager's server requests. Called from background threads.
 */
public interface OnCallForwardingUpdatedListener {
    void onDNDStatusUpdated(boolean ok);

    void onCallForwardingsUpdated(boolean ok);
}
