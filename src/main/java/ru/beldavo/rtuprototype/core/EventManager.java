/*
 * Wraps LocalBroadcastManager as an in-process event bus: each listener gets one
 * SoftphoneEventReceiver, kept in a map keyed by listener, and raiseNewEvent tags intents with the
 * shared action and an int event type. subscribe, unsubscribe and the delivery check share the
 * instance lock. A receiver delivers only while it is still the map's entry for its listener, so a
 * later resubscription never gets events queued for the earlier one.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Softphone event bus. Events are local broadcasts, so they reach the listeners on the main thread
 * whatever thread raised them.
 */
public class EventManager {
    public static final String SOFTPHONE_EVENT_ACTION = "ru.beldavo.rtuclient.softphone_event_action";
    public static final String EXTRAS_EVENT_TYPE = "extras_event_type";

    private final LocalBroadcastManager mBroadcastManager;
    /**
     * Keys use the listener's equals and hashCode; each listener has at most one receiver, removed
     * on unsubscribe.
     */
    private final Map<SoftphoneEventListener, SoftphoneEventReceiver> mReceivers = new HashMap<>();

    public EventManager(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void subscribe(SoftphoneEventListener listener) {
        subscribe(listener, new IntentFilter(SOFTPHONE_EVENT_ACTION));
    }

    /**
     * A listener that is already subscribed keeps its first subscription.
     */
    public synchronized void subscribe(final SoftphoneEventListener listener, IntentFilter filter) {
        if (mReceivers.containsKey(listener)) {
            return;
        }
        SoftphoneEventReceiver receiver = new SoftphoneEventReceiver(listener, filter) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast queued before unsubscribe is not delivered afterwards.
                if (isSubscribed(listener, this)) {
                    super.onReceive(context, intent);
                }
            }
        };
        mReceivers.put(listener, receiver);
        mBroadcastManager.registerReceiver(receiver, filter);
    }

    public synchronized void unsubscribe(SoftphoneEventListener listener) {
        SoftphoneEventReceiver receiver = mReceivers.remove(listener);
        if (receiver != null) {
            mBroadcastManager.unregisterReceiver(receiver);
        }
    }

    private synchronized boolean isSubscribed(SoftphoneEventListener listener, SoftphoneEventReceiver receiver) {
        // Compares receivers by reference, so a receiver replaced by a new subscription of the
        // same listener no longer matches.
        return mReceivers.get(listener) == receiver;
    }

    public void raiseNewEvent(int eventType) {
        // A fresh intent each time; the event type is its only extra.
        raiseNewEvent(eventType, new Intent());
    }

    public void raiseNewEvent(int eventType, Intent intent) {
        // Overwrites any action already set on the intent, so every typed event matches the
        // default filter used by subscribe(listener).
        intent.setAction(SOFTPHONE_EVENT_ACTION);
        intent.putExtra(EXTRAS_EVENT_TYPE, eventType);
        raiseNewEvent(intent);
    }

    /**
     * Broadcasts the intent as it is, under its own action.
     */
    public void raiseNewEvent(Intent intent) {
        mBroadcastManager.sendBroadcast(intent);
    }
}
