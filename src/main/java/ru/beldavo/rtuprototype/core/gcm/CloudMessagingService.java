package ru.beldavo.rtuprototype.core.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Gets the push (GCM) registration id. A plain start asks Google services for one with the GCM
 * registration intent when none is stored; their answer comes back as a REGISTRATION broadcast,
 * which RegistrationReceiver hands to this service. A new id is stored and raises 2001
 * (EVENT_NEW_GMC_REGISTRATION), so the registration sends it to the RTU server.
 */
public class CloudMessagingService extends IntentService {

    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private static final String PREFS = "cloud_messaging";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_APP_VERSION = "app_version";

    /**
     * Forwards Google services' answer to the service (manifest receiver, REGISTRATION action).
     */
    public static class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, CloudMessagingService.class);
            service.setAction(ACTION_REGISTRATION);
            if (intent.getExtras() != null) {
                service.putExtras(intent.getExtras());
            }
            context.startService(service);
        }
    }

    public CloudMessagingService() {
        super("CloudMessagingService");
    }

    /**
     * The stored registration id, or "" when there is none or it was got by another app version.
     */
    public static String loadRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return prefs.getString(KEY_REGISTRATION_ID, "");
    }

    private static void storeRegistrationId(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REGISTRATION_ID, id)
                .putInt(KEY_APP_VERSION, getAppVersion(context))
                .commit();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_REGISTRATION.equals(intent.getAction())) {
            handleRegistration(intent);
        } else if (TextUtils.isEmpty(loadRegistrationId(this))) {
            requestRegistration();
        }
    }

    private void requestRegistration() {
        String senderId = getString(R.string.gcm_sender_id);
        if (TextUtils.isEmpty(senderId)) {
            RtuLog.i("CloudMessagingService: no sender id, push is off");
            return;
        }
        Intent register = new Intent(ACTION_REGISTER);
        register.setPackage(GSF_PACKAGE);
        // "app" identifies this app to Google services; the empty intent is only a token.
        register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        register.putExtra("sender", senderId);
        try {
            ComponentName started = startService(register);
            RtuLog.i("CloudMessagingService: registration " + (started != null ? "requested" : "impossible, no Google services"));
        } catch (SecurityException e) {
            RtuLog.e("CloudMessagingService: registration refused", e);
        }
    }

    /**
     * An "unregistered" answer clears the id; that is a change as well, so the server learns the
     * app has no push any more.
     */
    private void handleRegistration(Intent intent) {
        String id = intent.hasExtra("unregistered") ? "" : intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null || id == null) {
            RtuLog.e("CloudMessagingService: registration error " + intent.getStringExtra("error"));
        } else if (!id.equals(loadRegistrationId(this))) {
            RtuLog.i("CloudMessagingService: new registration id");
            storeRegistrationId(this, id);
            SoftphoneManager softphoneManager = SoftphoneManager.get(this);
            if (softphoneManager != null && softphoneManager.getEventManager() != null) {
                RtuLog.i("RAISE_EVENT", "CloudMessagingService -> EVENT_NEW_GMC_REGISTRATION");
                softphoneManager.getEventManager().raiseNewEvent(2001);
            }
        }
    }
}
