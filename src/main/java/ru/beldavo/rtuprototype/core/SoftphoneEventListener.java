package ru.beldavo.rtuprototype.core;

import android.content.Intent;

/**
 * Listener interface for Softphone event intents (when they are broadcast).
 * Event listener should be passed to {@link SoftphoneEventReceiver} and then
 * registered.
 */
public interface SoftphoneEventListener {
	
	/**
	 * Will be called on new event broadcast
	 * @param eventType Event type
	 * @param intent Intent-broadcast which contains more information (if needed)
	 */
	void onNewEvent(int eventType, Intent intent);	
}
