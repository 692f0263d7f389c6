package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver for softphone events from the broadcast
 */
public class SoftphoneEventReceiver extends BroadcastReceiver {
	
	private static final IntentFilter SOFTPHONE_EVENT_FILTER = new IntentFilter(EventManager.SOFTPHONE_EVENT_ACTION);
	
	private IntentFilter mFilter;
	private SoftphoneEventListener mListener;
	
	public SoftphoneEventReceiver(SoftphoneEventListener listener) {
		this(listener, SoftphoneEventReceiver.SOFTPHONE_EVENT_FILTER);
	}
	
	public SoftphoneEventReceiver(SoftphoneEventListener listener, IntentFilter filter) {
		mFilter = filter;
		mListener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Intents whose action the filter does not match are ignored.
		if(mFilter.matchAction(intent.getAction())) {
			// Event type 0 is passed when the intent has no extras or no EXTRAS_EVENT_TYPE
			// value.
			int eventType = 0;
			// Extract what type of event generated this intent
			if (intent.getExtras() != null)
				eventType = intent.getExtras().getInt(EventManager.EXTRAS_EVENT_TYPE, 0); 
			
			mListener.onNewEvent(eventType, intent);
		}
	}
}
