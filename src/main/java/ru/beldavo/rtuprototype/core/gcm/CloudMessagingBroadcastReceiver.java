/*
 * Handles push broadcasts by logging every extra and then, when the softphone manager and its
 * event manager both exist, parsing the extras into a CloudMessage and raising it as an app-wide
 * event. A broadcast that lacks any required key yields no message, so no event is raised.
 */
package ru.beldavo.rtuprototype.core.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class CloudMessagingBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RtuLog.d("CloudMessagingBroadcastReceiver::onReceive: " + intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : intent.getExtras().keySet()) {
                // getStringExtra gives null for extras that are not strings, so such values are
                // logged as null.
                RtuLog.d("key: " + key + ", value: " + intent.getStringExtra(key));
            }

            SoftphoneManager softphoneManager = SoftphoneManager.get(context);
            if (softphoneManager != null && softphoneManager.getEventManager() != null) {
                CloudMessage message = CloudMessage.fromBundle(intent.getExtras());
                if (message != null) {
                    // raising global event
                    RtuLog.i("RAISE_EVENT", "CloudMessagingBroadcastReceiver -> EVENT_CLOUD_MESSAGE");
                    // Listeners must handle event id 2000 and read the message from the
                    // extra_cloud_message key.
                    softphoneManager.getEventManager().raiseNewEvent(2000, new Intent().putExtra("extra_cloud_message", message));
                }
            }
        }
    }

}
