/*
 * Runs as a sticky background Android service that keeps the softphone stack running and mirrors
 * its state in the status bar. onStartCommand obtains the SoftphoneManager, loads the profile,
 * subscribes this service to the manager's event bus, starts Linphone and registration, and arms a
 * one-minute repeating alarm whose broadcast refreshes do-not-disturb status. Events delivered to
 * onNewEvent drive the notification helpers: connection status, the ongoing call and DND each own
 * a separate notification id, and DND can also be promoted to the foreground notification.
 * onDestroy undoes this setup, stores a stopped flag in preferences and asks the application to
 * release the manager.
 */
package ru.beldavo.rtuprototype;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import org.linphone.core.LinphoneCall.State;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus.Status;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;
import ru.beldavo.rtuprototype.xmpp.XMPPModule;

/**
 * Subscribed to the manager's event bus in onStartCommand and unsubscribed in onDestroy, so
 * onNewEvent only fires between those two calls.
 */
public class CustomService extends Service implements SoftphoneEventListener {

	private SoftphoneManager mSoftphoneManager;
	
	private NotificationManager mNM;
	/**
	 * One shared slot for every connection-status state, including connecting and online, so each
	 * new status replaces the previous one instead of stacking.
	 */
	private static final int OFFLINE_NOTIFICATION = 1002;
	private static final int CALL_NOTIFICATION =  1003;
	private static final int DND_EVENTS_NOTIFICATION = 1005;
	boolean mIncomingMessageToggle = false;
	/**
	 * Set when the service is created and whenever a connecting or connected status is seen; the
	 * Offline case shows its notification only while this is true or the update is forced, then
	 * clears it, so repeated Offline reports stay silent until a reconnect attempt.
	 */
	private boolean mNeedToShowOfflineNotify;
	
	private static final int ALARM_MANAGER_REQUEST_CODE = 1004;
	private AlarmManager mAlarmManager;
	/**
	 * Created in registerAlarmBroadcast, armed by setRepeating in onStartCommand and cancelled in
	 * unregisterAlarmBroadcast.
	 */
	PendingIntent mPendingIntent;
	
	/**
	 * Last status drawn by the non-GCM path; a case whose status equals this is skipped unless
	 * forceUpdate is set, which avoids reposting identical notifications.
	 */
	private Status mCurrentStatusNotification = Status.None;
	
	/**
	 * Refreshes the connection-status slot, then shows or cancels the call notification depending
	 * on isInCall. Does nothing while mSoftphoneManager is still null, as in the call from
	 * onCreate.
	 */
	private void showRegularNotification(boolean forceUpdate){
		if (mSoftphoneManager != null) {
			showConnectionStatus(forceUpdate);
			State state = mSoftphoneManager.getCallManager().getCurrentCallState();

			Intent intent = Utils.getCallActivityIntentForState(this, state, false);
	
			// Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take
			// the new intent's extras rather than keeping stale ones.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
	
			if (mSoftphoneManager.isInCall()) {
				CharSequence notify = mSoftphoneManager.getCallManager().getCurrentCallDisplayName();
				CharSequence title = getString(R.string.app_name);
				int imageId = android.R.drawable.ic_menu_call;
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(imageId);
				builder.setContentTitle(title);
				builder.setContentText(notify);
				builder.setContentIntent(contentIntent);
				builder.setOngoing(true);
				Notification notification = builder.getNotification();
				mNM.notify(CALL_NOTIFICATION, notification);
			} else {
				mNM.cancel(CALL_NOTIFICATION);
			}
		}
	}
	
	/**
	 * With GCM the status reflects device network connectivity only; without it the SIP/RTU
	 * connection state machine with deduplication is used.
	 */
	private void showConnectionStatus(boolean forceUpdate) {
		if (mSoftphoneManager.isGcmAvailable()) {
			showConnectionStatusForGcm();
		} else {
			showConnectionStatusWithOutGcm(forceUpdate);
		}
	}
	
	/**
	 * Reposts on every call with no deduplication. Connected with ongoing status on shows a
	 * persistent online entry, connected with it off cancels the slot, and no network always shows
	 * offline.
	 */
	private void showConnectionStatusForGcm() {
		NetworkInfo networkInfo = Utils.getCurrentNetworkInfo(this);
		boolean isConnected = Utils.isNetworkConnected(networkInfo);
		boolean isOngoingStatusEnabled = mSoftphoneManager.getSettings().getOngoingStatusEnabled();
		
		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		Intent intent = Utils.getCallActivityIntentForState(this, state, false);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		 
		if (isConnected) {
			if (isOngoingStatusEnabled) {
				CharSequence notify = getString(R.string.online);
		        CharSequence title = getString(R.string.app_name);
		        int imageId = R.drawable.ic_statusbar_online;
		        
		        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		        builder.setShowWhen(false);
				builder.setSmallIcon(imageId);
				builder.setContentTitle(title);
				builder.setContentText(notify);
				builder.setContentIntent(contentIntent);
				builder.setOngoing(true);
				Notification notification = builder.getNotification();
				mNM.notify(OFFLINE_NOTIFICATION, notification);
			} else  {
				mNM.cancel(OFFLINE_NOTIFICATION);
			}		
		} else {
			CharSequence notify = getString(R.string.offline);
	        CharSequence title = getString(R.string.app_name);
	        int imageId = R.drawable.ic_statusbar_offline;
	        
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	        builder.setShowWhen(false);
			builder.setSmallIcon(imageId);
			builder.setContentTitle(title);
			builder.setContentText(notify);
			builder.setContentIntent(contentIntent);
			// When ongoing status is disabled the offline entry stays dismissible by the user.
			builder.setOngoing(isOngoingStatusEnabled);
			Notification notification = builder.getNotification();
			mNM.notify(OFFLINE_NOTIFICATION, notification);
		}
	}
	
	/**
	 * The switch only sets flags and texts; nothing is posted when both flags stay false. Example:
	 * two Connected updates in a row with ongoing status on and forceUpdate false; the first
	 * stores Connected and shows online, the second breaks early and leaves the notification
	 * untouched.
	 */
	private void showConnectionStatusWithOutGcm(boolean forceUpdate) {
		boolean isOngoingStatusEnabled = mSoftphoneManager.getSettings().getOngoingStatusEnabled();
		RtuLog.d("dbg","showRegularNotification(): forceUpdate: " + forceUpdate + ", isOngoing: " + isOngoingStatusEnabled);
		Status connStatus = mSoftphoneManager.getConnectionStatus().getStatus();
		
		boolean showNotification = false;
		boolean cancelNotification = false;
		
		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		Intent intent = Utils.getCallActivityIntentForState(this, state, false);

		// Defaults only; every case that sets showNotification assigns its own text and icon.
		CharSequence notify = getString(R.string.offline);
        CharSequence title = getString(R.string.app_name);
        int imageId = R.drawable.ic_statusbar_offline;
		
        switch (connStatus) {
        	// An unexpected status is logged and leaves both flags false, so the current
        	// notification stays as it is.
        	default:
        		RtuLog.e(String.format("Unexpected ConnectionStatus.Status = %d in CustomService", connStatus.ordinal()));
        		break;

            // Cancels the slot but keeps mCurrentStatusNotification, so a later repeat of the
            // previous status can still be skipped.
            case None:
            	cancelNotification = true;
            	showNotification = false;
            	break;
            	
            case Offline:
            	// Skips when an offline notice was already shown since the last connect attempt;
            	// forceUpdate bypasses both this check and the next one.
            	if (!mNeedToShowOfflineNotify && !forceUpdate) {
            		break;
            	}
            	mNeedToShowOfflineNotify = false;
            	if (mCurrentStatusNotification == Status.Offline && !forceUpdate) {
            		break;
            	}
		        notify = getString(R.string.offline);
		        title = getString(R.string.app_name);
		        imageId = R.drawable.ic_statusbar_offline;
		        RtuLog.i("Show OFFLINE notification");
		        mCurrentStatusNotification = Status.Offline;
		        cancelNotification = false;
            	showNotification = true;
            	break;

            // Both connecting states show the same text but store the exact status, so moving from
            // ConnectingRtu to ConnectingSip still reposts.
            case ConnectingRtu:
            case ConnectingSip:
            	mNeedToShowOfflineNotify = true;
            	RtuLog.i("Close OFFLINE notification");
            	if (mCurrentStatusNotification == connStatus && !forceUpdate) {
            		break;
            	}
            	notify = getString(R.string.connecting);
                title = getString(R.string.app_name);
                imageId = R.drawable.ic_statusbar_offline;
                RtuLog.i("Show ONLINE notification");
                mCurrentStatusNotification = connStatus;
                cancelNotification = false;
                showNotification = true;
                break;
            case Connected:
            	mNeedToShowOfflineNotify = true;
            	RtuLog.i("Close OFFLINE notification");
            	if (isOngoingStatusEnabled) {
            		if (mCurrentStatusNotification == Status.Connected && !forceUpdate) {
            			break;
            		}
            		notify = getString(R.string.online);
                    title = getString(R.string.app_name);
                    imageId = R.drawable.ic_statusbar_online;
                    RtuLog.i("Show ONLINE notification");
                    mCurrentStatusNotification = Status.Connected;
                    cancelNotification = false;
                    showNotification = true;
                	break;
            	} else {
    				// Resetting to None ensures that if ongoing status is later re-enabled, the
    				// next Connected is not skipped as a duplicate.
    				mCurrentStatusNotification = Status.None;
    				cancelNotification = true;
                	showNotification = false;
                	break;
            	}
            	
            case SipRegistrationError:
            	if (mCurrentStatusNotification == Status.SipRegistrationError && !forceUpdate) {
            		break;
            	}
                notify = getString(R.string.offline);
                title = getString(R.string.app_name);
                imageId = R.drawable.ic_statusbar_offline;
                // Marks the call activity intent so that opening the notification signals that
                // registration must be updated.
                intent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
                RtuLog.i("Show SIP Registration Error notification");
                mCurrentStatusNotification = Status.SipRegistrationError;
                cancelNotification = false;
                showNotification = true;
                break; 
                
            case RtuRegistrationError:
            	if (mCurrentStatusNotification == Status.RtuRegistrationError && !forceUpdate) {
            		break;
            	}
                notify = getString(R.string.offline);
                title = getString(R.string.app_name);
                imageId = R.drawable.ic_statusbar_offline;
                intent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
                RtuLog.i("Show RTU Registration Error notification");
                mCurrentStatusNotification = Status.RtuRegistrationError;
                cancelNotification = false;
                showNotification = true;
                break;
        }
        
        // Built after the switch, so it carries the registration-update extra set there.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel wins over show; with neither flag set the existing notification is left alone.
        if (cancelNotification) {
        	mNM.cancel(OFFLINE_NOTIFICATION);
        } else if (showNotification) {
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        	builder.setShowWhen(false);
			builder.setSmallIcon(imageId);
			builder.setContentTitle(title);
			builder.setContentText(notify);
			builder.setContentIntent(contentIntent);
			// Ongoing follows the setting for every state, so with it off any status entry can be
			// swiped away.
			builder.setOngoing(isOngoingStatusEnabled);
			Notification notification = builder.getNotification();
			mNM.notify(OFFLINE_NOTIFICATION, notification);
        }
        
	}
	
	/**
	 * Always refreshes the regular notifications first, then acts on DND only if the intent
	 * carries the DND extra. True posts the DND notice, a type-change extra swaps its form, and
	 * otherwise the notice is removed.
	 */
	private void showNotification(Intent data, boolean forceUpdate) {
		showRegularNotification(forceUpdate);
		if (mSoftphoneManager == null || data == null) {
			return;
		}
		if (data != null && data.hasExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA")) {
			boolean isVisible = data.getBooleanExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false);
			if (isVisible){
				Intent intent = new Intent(getApplicationContext(), PreferenceSettingsActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, 
						new Intent("ru.beldavo.rtuclient.clear.dnd.notification"), 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.ic_dnd_notification);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				builder.setLargeIcon(bitmap);
				builder.setContentTitle(getString(R.string.do_not_disturb));
				builder.setContentText(getString(R.string.do_not_disturb_status));
				builder.setContentIntent(contentIntent);
				// A when of 0 keeps the notice from showing a current timestamp and sorts it as
				// oldest.
				builder.setWhen(0l);
				if (mSoftphoneManager.getSettings().getAlwaysShowState()){
					builder.setAutoCancel(false);
					builder.setOngoing(true);
					Notification notification = builder.getNotification();
					// Always-show mode ties the notice to the service as its foreground
					// notification, which the user cannot swipe away.
					startForeground(DND_EVENTS_NOTIFICATION, notification);
					
				} else if (!mSoftphoneManager.getSettings().getIsDNDNotificationClosedManually()) {
				
					builder.setDeleteIntent(deleteIntent);
					builder.setAutoCancel(true);
					builder.setOngoing(false);
					Notification notification = builder.getNotification();
					mNM.notify(DND_EVENTS_NOTIFICATION, notification);
				}
			} else if (data.hasExtra("CHANGE_NOTIFICATION_TYPE_EXTRA")){
				// Removes the form that does not match the current always-show setting: the plain
				// notification when always-show is on, the foreground one when it is off.
				if (mSoftphoneManager.getSettings().getAlwaysShowState()){
					mNM.cancel(DND_EVENTS_NOTIFICATION);
				} else {
					stopForeground(true);
				}
				Intent intent = new Intent();
				intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", true);
				// re-raise the DND notification update with the new notification type
				mSoftphoneManager.getEventManager().raiseNewEvent(1070, intent);
			} else {
				// Clearing the manual-close flag lets the dismissible notice appear again the next
				// time DND is enabled.
				mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
				if (mSoftphoneManager.getSettings().getAlwaysShowState()){
					stopForeground(true);
				} else	{
					mNM.cancel(DND_EVENTS_NOTIFICATION);
				}
			}			
		}
	}
	
	/**
	 * Shows the current call's display name with a formatted duration in the call slot. Reached
	 * from event 1027 and assumes mSoftphoneManager is set. Flags 0 reuse an existing matching
	 * PendingIntent with its old extras.
	 */
	public void updateCallNotification(int duration){
		CharSequence notify = String.format(getString(R.string.format_notification_call_with_duration), mSoftphoneManager
				.getCallManager().getCurrentCallDisplayName(),
				ru.beldavo.rtuprototype.call.fragment.component.Utils.getDuration(duration));
		CharSequence title = getString(R.string.app_name);
		int imageId = android.R.drawable.ic_menu_call;
		
		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		Intent intent = Utils.getCallActivityIntentForState(this, state, false);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(imageId);
		builder.setContentTitle(title);
		builder.setContentText(notify);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		// A when of 0 keeps the notification from displaying a changing timestamp on each duration
		// update.
		builder.setWhen(0l);
		Notification notification = builder.getNotification();

		mNM.notify(CALL_NOTIFICATION, notification);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		RtuLog.i("CustomService: create Service");
		// mNM must exist before any helper runs; the showRegularNotification call here returns
		// early because mSoftphoneManager is only assigned in onStartCommand.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNeedToShowOfflineNotify = true;
        showRegularNotification(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RtuLog.i("CustomService: start service");
		mSoftphoneManager = SoftphoneManager.get(this);
		
		mSoftphoneManager.loadProfile();
		
		RtuLog.d("SoftphoneApplication: starting LinphoneConnection");
		
		// Marks the service as started on the shared manager; onDestroy sets it back to false.
		mSoftphoneManager.isServiceStarted = true;

    	// The intent can be null when the system restarts this sticky service, hence the null
    	// checks before comparing the action.
    	if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.MAIN")) {
    		final Intent phoneIntent = new Intent(getBaseContext(), PhoneActivity.class);
    		// NEW_TASK is required to start an activity from a non-activity context.
    		phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		getApplication().startActivity(phoneIntent);
    	}

		RtuLog.i("EVENT_LISTENERS", "register CustomService");
		/*
		 * register Notifications listener
		 */
		mSoftphoneManager.getEventManager().subscribe(this);


		/*
		 * AcousticEchoCanceler
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
			RtuLog.i("Info:", "AcousticEchoCanceler is available");
		} else {
			RtuLog.i("Info:", "AcousticEchoCanceler is *NOT* available");
		}


		mSoftphoneManager.startLinphone();
		mSoftphoneManager.updateRegistration(false);
		
		mSoftphoneManager.updateDNDStatus();
		
		// The receiver is registered only once across repeated start commands, while setRepeating
		// runs each time and re-arms the same alarm: first at the current time, then every 60000
		// ms, waking the device if needed.
		if (mReceiver == null)
			registerAlarmBroadcast();
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, mPendingIntent);
		
		startService(new Intent(this, WakeUpService.class));
		startService(new Intent(this, CloudMessagingService.class));
		// START_STICKY asks the system to recreate the service after it is killed, which can
		// deliver a null intent to this method.
		return START_STICKY;
	}
	
	BroadcastReceiver mReceiver;
	
	@Override
	public void onDestroy() {

	    RtuLog.i("CustomService: destroy service");
	    
	    // Assumes onStartCommand ran before, since it uses mAlarmManager, mReceiver and
	    // mSoftphoneManager set there.
	    unregisterAlarmBroadcast();
	    mSoftphoneManager.cancelRegistrationTask();
	    mSoftphoneManager.cancelGetDNDStatusTask();

	    SharedPreferences pref = getSharedPreferences("rtuclient_service", MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    // A value of 1 records that the service has been stopped.
	    editor.putInt("startStopFlag", 1); //service stopped
	    editor.commit();

	    RtuLog.i("EVENT_LISTENERS", "unregister CustomService");
	    mSoftphoneManager.getEventManager().unsubscribe(this);

 	    // Raised after unsubscribing, so this service does not receive its own shutdown event.
 	    mSoftphoneManager.getEventManager().raiseNewEvent(1024);
 	    mSoftphoneManager.isServiceStarted = false;
	    mNM.cancelAll();
	    stopService(new Intent(this, WakeUpService.class));
	    
	    ((SoftphoneApplication) getApplicationContext()).destroySoftphoneManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
		
		// Every event is ignored until Linphone is running.
		if (!mSoftphoneManager.getLinphoneConnection().isLinphoneStarted()) {
			return;
		}

		switch (eventType) {
		case 1002:
			RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_UPDATE_REGISTRATION");
			// The sipOnly extra selects whether only SIP registration is refreshed; it defaults to
			// false.
			boolean result = data.getBooleanExtra("sipOnly", false);
			mSoftphoneManager.updateRegistration(result);
			break;

		case 1005: // DND state and notification update
			showNotification(data, false);
			break;
			
		case 1070: // DND notification update
			showNotification(data, false);
			break;

		case 1071: // DND notification and connection status update
			// Only this event passes forceUpdate true, making the status slot redraw even when its
			// state has not changed.
			showNotification(data, true);
			break;

		case 1050: // XMPP registration completed
			boolean isSuccess = data.getBooleanExtra("result", false);
			if (!isSuccess) {
				RtuLog.e("XMPP module failed to register");
			} else {
				Intent intent = new Intent();
				intent.putExtra("jabber_status", XMPPModule.XMPPClientStatus.eIMChat.toString());
			}
			break;

		case 1051: // XMPP message sent
			boolean msgResult = data.getBooleanExtra("result", false);
			if (!msgResult)	{
				RtuLog.e("XMPP module failed to send message");
			} else {
				RtuLog.e("XMPP module succeeded to send message");
			}
			break;

		case 1052:
			break;

		case 1053: // XMPP status set
			boolean isCompleted = data.getBooleanExtra("result", false);
			if (!isCompleted) {
				RtuLog.e("Failed to set status");
			}
			break;

		case 1056: // XMPP contact info updated
			String sStatus = data.getStringExtra("jabber_status");
			String viaJid = data.getStringExtra("jid");
			XMPPModule.XMPPClientStatus status;
			try {
				// valueOf throws NullPointerException for a missing status and
				// IllegalArgumentException for an unknown name; both end handling of this event.
				status = XMPPModule.XMPPClientStatus.valueOf(sStatus);
			} catch (IllegalArgumentException | NullPointerException ex) {
				RtuLog.e("Error status");
				break;
			}
			// Offline contacts and events without a jid are ignored.
			if (status == XMPPModule.XMPPClientStatus.eIMOffline || viaJid == null || viaJid.isEmpty()) {
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("jid",viaJid);
			intent.putExtra("jabber_message", "TEST MESSAGE. Тестовое сообщение.");
			break;

		case 1054: // XMPP incoming message
			String message = data.getStringExtra("jabber_message");
			String jid = data.getStringExtra("jid");
			if (message == null || jid == null) {
				RtuLog.e("Something wrong with message");
			} else {
				RtuLog.i("Message from " + jid + "; Text: " + message + ". has been received");
			}
			// mIncomingMessageToggle alternates on each incoming message. Both branches build the same intent.
			if (mIncomingMessageToggle == false) {
				intent = new Intent();
				intent.putExtra("jid","1105@chat.example");
				mIncomingMessageToggle = true;
			} else {
				intent = new Intent();
				intent.putExtra("jid","1105@chat.example");
				mIncomingMessageToggle = false;
			}

			break;

		case 1055: // XMPP roster updated
			boolean isContactsReady = data.getBooleanExtra("result", false);
			if (!isContactsReady) {
				RtuLog.e("Failed to receive contact list");
			} else {
				ArrayList<String> list = data.getStringArrayListExtra("jabber_contacts");
				if (list == null) {
					RtuLog.e("Failed to parse contact list");
				} else {
					for (String ss : list) {
						RtuLog.d("Contact: ", ss);
						intent = new Intent();
						intent.putExtra("jid",ss);
					}
				}
			}
			break;

		case 1060: // XMPP transfer progress
			// -1 marks a missing progress extra, so nothing is logged in that case.
			final double progress = data.getDoubleExtra("progress", -1);
			if (progress != -1) {
				RtuLog.i("Transfer progress: " + progress);
			}
			break;

		case 1057: // XMPP contact added
			boolean isOK = data.getBooleanExtra("result", false);
			if (!isOK) {
				RtuLog.e("Failed to add contact");
			}
			break;

		case 1058: // XMPP contact removed
			boolean isOK2 = data.getBooleanExtra("result", false);
			if (!isOK2) {
				RtuLog.e("Failed to remove contact");
			}
			break;

		case 1072: // terminal reused
			String oldName = data.getStringExtra("extra_old_terminal_name");
			// Builds a toast naming the terminal given in the old-name extra.
			showReusedTerminalNotification(oldName);
			break;

		case 1025:
			RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_RESTART_LOGGING");
			// Diagnostics are restarted before Linphone logging, which is started only while
			// Linphone runs.
			RtuLog.startDiagnostics(this);
			if (mSoftphoneManager.getLinphoneConnection().isLinphoneStarted()) {
				mSoftphoneManager.getLinphoneConnection().startLogging();
			}
			break;

		case 1026:
			RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_CONNECTIVITY_CHANGED");
			mSoftphoneManager.connectivityChanged();
			
			break;

		case 1027:
			RtuLog.d("RECEIVE_EVENT", "CustomService <- UPDATE_EVENT_CALL");
			// Updates that carry no duration extra leave the call notification as it is.
			if (data.hasExtra("UPDATE_CALL_DURATION_EXTRA"))
			{
				int duration = data.getIntExtra("UPDATE_CALL_DURATION_EXTRA", 0);
				updateCallNotification(duration);
			}
			break;
			
		case 2000:
			RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_CLOUD_MESSAGE");	
			// The cloud message is read only when the intent has an extras bundle, and is then
			// handed to the manager to refresh registration.
			if(data != null && data.getExtras() != null){
				CloudMessage cloudMessage = data.getParcelableExtra("extra_cloud_message");
				RtuLog.d("dbg", "reveivedMessage: " + cloudMessage);
				mSoftphoneManager.updateRegistrationWithCloudMessage(cloudMessage);
			}			
			break;
		
		case 2001:
			RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_NEW_GMC_REGISTRATION");	
			// A new cloud-messaging registration triggers a full registration refresh, with
			// sipOnly false.
			mSoftphoneManager.updateRegistration(false);				
			break;
			
		default:
			break;
		}
	}

	/**
	 * The format string receives two arguments in order: the application name, then the old
	 * terminal name.
	 */
	private void showReusedTerminalNotification(String oldTerminalName) {
		String msgFormat = getString(R.string.single_terminal_reused);
		String appName = getString(R.string.app_name);
		String notificationText = String.format(msgFormat, appName, oldTerminalName);
		Utils.showToast(this, notificationText);
	}
	
	/**
	 * Registers a runtime receiver for the custom alarm action and builds the matching broadcast
	 * PendingIntent, so each alarm tick calls updateDNDStatus.
	 */
	private void registerAlarmBroadcast()
	{
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				mSoftphoneManager.updateDNDStatus();
				
			}
		};


		registerReceiver(mReceiver, new IntentFilter("DO_NOT_DISTURB_ALARM_FILTER"));
		mPendingIntent = PendingIntent.getBroadcast(this, ALARM_MANAGER_REQUEST_CODE, new Intent("DO_NOT_DISTURB_ALARM_FILTER"), 0);
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	}
	
	 /**
	  * Cancels the repeating alarm first, then unregisters the receiver; expects
	  * registerAlarmBroadcast to have run, because it uses mAlarmManager and mReceiver.
	  */
	 private void unregisterAlarmBroadcast()
	 {
	  mAlarmManager.cancel(mPendingIntent);
	  getBaseContext().unregisterReceiver(mReceiver);
	 }
}
