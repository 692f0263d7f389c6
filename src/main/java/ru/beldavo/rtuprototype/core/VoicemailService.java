/*
 * Fetches voicemail message data from the RTU server and keeps the unheard voicemail notification
 * in step with it, on the IntentService worker thread. A fetch intent loads the profile's messages
 * and hands them to the call manager. When that reports a change in unread state, it queues a
 * notify intent on this same service. Notify intents are handled after the current one and then
 * show, update or remove the notification. The two static helpers are how other code starts each
 * action.
 */
package ru.beldavo.rtuprototype.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;

/*
 * Service intent to fetch voicemail messages.
 * Handles both of the intent-fired or self-started intents.
 * Main goal of this Intent Service is downloading voicemail messages info.
 * 
 * Additionally shows the notification about unheard voicemail messages.
 */
public class VoicemailService extends IntentService {
	
	/**
	 * Every notify and cancel uses this one id, so each new notification replaces the last one
	 * instead of stacking.
	 */
	private static final int VOICEMAIL_NOTIFICATION = 1006;
	
	private static final String TAG = "VoicemailService";
	private SoftphoneManager mSoftphoneManager;
	private NotificationManager mNM;

	/** 
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public VoicemailService() {
	    super("VoicemailService");
	}

	/**
	 * Lets a caller choose the worker thread name; the no-argument form is the one Android uses to
	 * create the service.
	 */
	public VoicemailService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fields are filled in onCreate, which runs before any onHandleIntent, so both are set by
		// the time intents are handled.
		mSoftphoneManager = SoftphoneManager.get(this);
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ("ACTION_VOICEMAIL_FETCH_DATA".equals(intent.getAction())) {
			try {
				// Network calls are allowed here because onHandleIntent runs off the main thread.
				ArrayList<RtuVoicemailMessageInfo> records = mSoftphoneManager.getProfile().getVoicemailMessages();
				boolean unreadUpdated = mSoftphoneManager.getCallManager().setVoicemailMessages(records);
				// The notify request goes to the same service as a separate intent, so it is
				// handled only after this fetch intent returns.
				if (unreadUpdated) {
					//need to refresh status bar
					requestVoicemailNotification(this);
				}
			} catch (RtuNetworkErrorException e) {
				RtuLog.e(TAG, "network error", e);
			} catch (RtuParserErrorException e) {
				RtuLog.e(TAG, "parser error", e);
				RtuLog.e(TAG, "response: " + e.response);
				RtuLog.e(TAG, "reason: " + e.reason);
			} catch (RtuConnectionException e) {
				RtuLog.e(TAG, "connection exception: ", e);
				RtuLog.e(TAG, "response: " + e.response);				
			} catch (RtuCommandErrorException e) {
				RtuLog.e(TAG, "command error: ", e);
				RtuLog.e(TAG, "reason: " + e.reason);
				RtuLog.e(TAG, "response: " + e.response);
			} catch (Exception e) {
				RtuLog.e(TAG,"generic error", e);
			}
		} else if ("ACTION_VOICEMAIL_NOTIFY".equals(intent.getAction())) {
			showVoicemailNotification();			
		} else {
			RtuLog.i(TAG, "Stray intent with action " + intent.getAction());
		}
	}
	
	private void showVoicemailNotification() {

		// With the status setting off, stored messages are cleared by passing null and any visible
		// notification is removed.
		if (!mSoftphoneManager.getSettings().getUnheardVoicemailStatusEnabled()) {
			RtuLog.i(TAG, "Settings prevents to set notification. Returning.");
			mSoftphoneManager.getCallManager().setVoicemailMessages(null);
			mNM.cancel(VOICEMAIL_NOTIFICATION);
			return;
		}
		
		int cnt = mSoftphoneManager.getCallManager().getUnreadVoicemailMessagesCount();
		if (cnt > 0) {
			String notify;
			// One unread message uses the singular text; for example, 3 unread fills 3 into the
			// format string.
			if (cnt == 1) {
				notify = getString(R.string.unheard_voicemail);
			} else {
				notify = getString(R.string.unheard_voicemail_fmt, cnt);
			}
			String title = getString(R.string.app_name);
			int imageId = R.drawable.ic_voice_mail_notification;
			// Carries the action and extra that VoicemailEventReceiver checks, so tapping the
			// notification starts a voicemail call.
			Intent intent = new Intent("ACTION_VOICEMAIL_NOTIFY");
			intent.setPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("EXTRA_CALL_VOICEMAIL", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras each time.
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setPriority(Notification.PRIORITY_LOW);
			Bitmap bigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			builder.setLargeIcon(bigIcon);
			builder.setSmallIcon(imageId);
			builder.setContentTitle(title);
			// Tapping removes the notification, and setOngoing(false) lets the user swipe it away.
			builder.setAutoCancel(true);
			builder.setContentText(notify);
			builder.setContentIntent(contentIntent);
			builder.setOngoing(false);
			Notification notification = builder.getNotification();

			mNM.notify(VOICEMAIL_NOTIFICATION, notification);
		} else {
			// A count of zero or less removes any notification still showing.
			mNM.cancel(VOICEMAIL_NOTIFICATION);
		}

	}

    /**
     * Fetch and update the list of voicemail messages in background
     */
    public static void requestVoicemailMessages(Context ctx) {
    	// A null context is only logged; no intent is sent.
    	if (ctx == null) {
    		RtuLog.i("Voicemail", "invalid context while requesting voicemail messages");
    	} else {
	        Intent localIntent = new Intent(ctx, VoicemailService.class);
	        localIntent.setAction("ACTION_VOICEMAIL_FETCH_DATA");
	        ctx.startService(localIntent);
    	}
    }
    
    /**
     * Update the voicemail notification
     */
    public static void requestVoicemailNotification(Context ctx) {
    	// Same null-context guard as above, but this one queues the notify action.
    	if (ctx == null) {
    		RtuLog.i("Voicemail", "invalid context while requesting voicemail messages");
    	} else {
	        Intent localIntent = new Intent(ctx, VoicemailService.class);
	        localIntent.setAction("ACTION_VOICEMAIL_NOTIFY");
	        ctx.startService(localIntent);
    	}
    }
}
