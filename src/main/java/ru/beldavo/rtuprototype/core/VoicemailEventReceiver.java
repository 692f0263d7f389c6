/*
 * Handles the voicemail notify broadcast by placing a call to the profile's voicemail number, but
 * only when the intent carries a true EXTRA_CALL_VOICEMAIL flag. VoicemailService builds its
 * notification tap intent with this action and extra.
 */
package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Receiver receives all of the broadcasts with special intent
 * to notify the application about voicemail messages.
 */
public class VoicemailEventReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
        SoftphoneManager sm = SoftphoneManager.get(context);
        if (intent.getAction().equals("ACTION_VOICEMAIL_NOTIFY")) {
        	processVoicemailNotify(sm, context, intent);
        }
	}
	
	private void processVoicemailNotify(SoftphoneManager sm, Context context, Intent intent) {
		// Both checks are needed: the extra must exist and be true.
		if (intent.hasExtra("EXTRA_CALL_VOICEMAIL")
				&& intent.getBooleanExtra("EXTRA_CALL_VOICEMAIL", false)) {
			
			RtuLog.d("Voicemail", "Special extra is present and valid");
			String voicemail = sm.getProfile().getVoicemailNumber();
			// A null or empty voicemail number ends the handling with no call and no log.
			if (!TextUtils.isEmpty(voicemail)) {
				RtuLog.d("Voicemail", "Trying to perform voicemail call");
				// A false result from pendingCall is not acted on; only success is logged.
				if (sm.getCallManager().pendingCall(voicemail,
				        context,
				        false,
				        false)) {
					RtuLog.d("Voicemail", "Pending call seems to be ok");
				}
			}
		}
	}

}
