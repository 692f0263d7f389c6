/*
 * Central coordinator held by the application; get() reaches the single instance through the
 * application context. The constructor builds the event bus, status, settings and XMPP module, and
 * init() then builds the managers that call get(), loads the profile, and hooks the broadcast,
 * telephony and DND listeners. Registration runs in two stages: updateRegistration checks the
 * profile and the network and hands off to RtuRegistrationManager, whose callbacks arrive on a
 * worker thread. registrationCompleted posts registerSip to the main handler, and the SIP result
 * returns through onSipRegistrationState, which retries the next listener or reports success or
 * error. The periodic voicemail and missed call refreshes run on the same main handler.
 */
package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import java.util.Arrays;
import java.util.UUID;

import ru.beldavo.rtuprototype.MissedCallsNotificationService;
import ru.beldavo.rtuprototype.ReuseSingleTerminalActivity;
import ru.beldavo.rtuprototype.SoftphoneApplication;
import ru.beldavo.rtuprototype.TerminalSelectorActivity;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus.Status;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.model.AuthConfig;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.model.SettingsContainer;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import ru.beldavo.rtuprototype.xmpp.XMPPModule;

/**
 * The hub of the application: owns the managers, the profile and the Linphone connection, and
 * drives the RTU then SIP registration. Built by SoftphoneApplication, then init(). destroy()
 * stops the SIP side only, so the same instance can be started again.
 */
public class SoftphoneManager implements RtuRegistrationManager.RtuEventsListener {

    private static final String ACTION_CLEAR_MISSED_EVENTS = "ru.beldavo.rtuclient.clear.missed.events";
    private static final String ACTION_CLEAR_DND_NOTIFICATION = "ru.beldavo.rtuclient.clear.dnd.notification";
    /**
     * Periods in milliseconds: 60 000 ms is one minute, and 300 000 ms is five minutes.
     */
    private static final long REFRESH_MISSED_CALLS_PERIOD = 60 * 1000;
    private static final long REFRESH_VOICEMAIL_PERIOD = 5 * 60 * 1000;

    public boolean isServiceStarted;

    private final Context mContext;
    /**
     * Main looper handler: SIP registration and both periodic tasks run on it, the thread where
     * Linphone callbacks also arrive.
     */
    private final Handler mHandler;
    private final EventManager mEventManager;
    private final ReportManager mReportManager;
    private final ConnectionStatus mConnectionStatus;
    private final SettingsContainer mSettings;
    private final XMPPModule mXmppModule;
    /**
     * Loaded on the first getAuthConfig call, under the instance lock.
     */
    private AuthConfig mAuthConfig;
    private RtuProfile mProfile;
    private CallManager mCallManager;
    private CallForwardingManager mCallForwardingManager;
    private RtuRegistrationManager mRegistrationManager;
    private LinphoneConnection mLinphoneConnection;
    /**
     * Profile of the current SIP attempt; a failure advances it with nextListener and retries, and
     * XMPP is started with it after success.
     */
    private RtuProfile mSipProfile;
    /**
     * Keeps the missed calls task from being posted twice; the task reschedules itself, so a
     * second post would double the refresh rate.
     */
    private boolean mRefreshMissedCallsScheduled;
    /**
     * Tells a first successful registration from a renewal, so the voicemail refresh starts on the
     * first success and is not restarted on each renewal.
     */
    private boolean mSipRegistered;

    public SoftphoneManager(SoftphoneApplication application) {
        mContext = application.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mEventManager = new EventManager(mContext);
        mReportManager = new ReportManager(mContext);
        mConnectionStatus = new ConnectionStatus(this);
        // Settings receive this instance during construction, while the managers built in init are
        // still null.
        mSettings = new SettingsContainer(mContext, this);
        mXmppModule = new XMPPModule(mContext);
    }

    public static SoftphoneManager get(Context context) {
        // Casting fails with ClassCastException if the application context is not a
        // SoftphoneApplication.
        return ((SoftphoneApplication) context.getApplicationContext()).getSoftphoneManager();
    }

    /**
     * The managers call get() in their constructors, so they are built here and not in the
     * constructor.
     */
    public void init() {
        // Diagnostics start before any manager is built.
        if (mSettings.getEnableDiagnostic()) {
            RtuLog.startDiagnostics(mContext);
        }
        mCallManager = new CallManager(mContext);
        mCallForwardingManager = new CallForwardingManager(mContext);
        mRegistrationManager = new RtuRegistrationManager(mContext, this);
        // The profile is loaded after the managers exist; updateRegistration returns early while
        // the profile is null or logged out.
        loadProfile();

        IntentFilter filter = new IntentFilter(ACTION_CLEAR_MISSED_EVENTS);
        filter.addAction(ACTION_CLEAR_DND_NOTIFICATION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is sticky, so the current state is delivered at once; the receiver
        // skips that first delivery.
        mContext.registerReceiver(mReceiver, filter);

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // When no telephony service is returned, the GSM hold and resume events are never raised.
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        mEventManager.subscribe(mDndListener);
    }

    /**
     * Stops the SIP side and the periodic tasks. Managers, receivers and the event bus stay, so
     * startLinphone() brings the same instance back.
     */
    public void destroy() {
        RtuLog.i("SoftphoneManager: destroy");
        // These calls go to managers built in init, so destroy must not run before init.
        cancelRegistrationTask();
        cancelRefreshMissedCallsTask();
        cancelRefreshVoicemailTask();
        mXmppModule.stop();
        if (mLinphoneConnection != null) {
            mLinphoneConnection.destroy();
        }
        mSipRegistered = false;
        // None means no status has been set yet; only a status that has left None drops to
        // Offline.
        if (mConnectionStatus.getStatus() != Status.None) {
            mConnectionStatus.escalateStatus(Status.Offline);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public EventManager getEventManager() {
        return mEventManager;
    }

    public ReportManager getReportManager() {
        return mReportManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public CallForwardingManager getCallForwardingManager() {
        return mCallForwardingManager;
    }

    public SettingsContainer getSettings() {
        return mSettings;
    }

    public synchronized AuthConfig getAuthConfig() {
        if (mAuthConfig == null) {
            mAuthConfig = AuthConfig.loadConfig(mContext);
        }
        return mAuthConfig;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public LinphoneConnection getLinphoneConnection() {
        return mLinphoneConnection;
    }

    public LinphoneCore getLC() {
        return mLinphoneConnection == null ? null : mLinphoneConnection.getLC();
    }

    public RtuProfile getProfile() {
        return mProfile;
    }

    public void loadProfile() {
        mProfile = RtuProfile.loadAccount(mContext);
    }

    public void saveProfile() {
        if (mProfile != null) {
            mProfile.save(mContext);
        }
    }

    /**
     * ANDROID_ID, or a random id kept in the preferences when the device has none.
     */
    public String getUniqueDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to a UUID created once and stored; later calls
        // return the stored value.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = mContext.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
            id = prefs.getString("unique_device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is stored before it is returned.
                prefs.edit().putString("unique_device_id", id).commit();
            }
        }
        return id;
    }

    public void startLinphone() {
        // The connection object is reused after destroy; start then creates a new core.
        if (mLinphoneConnection == null) {
            mLinphoneConnection = new LinphoneConnection(mContext);
        }
        if (!mLinphoneConnection.isLinphoneStarted()) {
            RtuLog.i("SoftphoneManager: start linphone");
            mLinphoneConnection.start();
        }
    }

    //----------- REGISTRATION --------------------------------------------------------------------

    public void updateRegistration(boolean sipOnly) {
        // A missing or logged-out profile does nothing and leaves the status as it is.
        if (mProfile == null || !mProfile.isLogged()) {
            return;
        }
        // An unusable network, which includes mobile data when Wi-Fi only is set, reports Offline
        // and does not contact the server.
        if (!isNetworkUsable()) {
            mConnectionStatus.escalateStatus(Status.Offline);
            return;
        }
        mRegistrationManager.updateRegistration(mProfile, sipOnly);
    }

    /**
     * A push for an incoming call speeds up the core and renews the SIP registration, so the
     * INVITE waiting on the server is delivered.
     */
    public void updateRegistrationWithCloudMessage(CloudMessage message) {
        if (message != null && message.getAction() == CloudMessage.INCOMING_CALL_ACTION) {
            RtuLog.i("SoftphoneManager: incoming call push " + message.getCallId());
            if (mLinphoneConnection != null) {
                // Fast iteration continues past the following registration result, since
                // LinphoneConnection slows down only when mFastIterator is false.
                mLinphoneConnection.startFastIterator();
            }
            updateRegistration(true);
        }
    }

    public void cancelRegistrationTask() {
        mRegistrationManager.cancelRegistrationTask();
    }

    public void updateDNDStatus() {
        if (mProfile != null) {
            mCallForwardingManager.updateDNDStatus();
        }
    }

    public void cancelGetDNDStatusTask() {
        mCallForwardingManager.cancelGetDNDStatusTask();
    }

    private void registerSip(RtuProfile profile) {
        // Without a started core the attempt is dropped and the status stays as it was, for
        // example ConnectingRtu.
        if (mLinphoneConnection == null || !mLinphoneConnection.isLinphoneStarted()) {
            return;
        }
        // Kept so that a failure can retry this profile with its next listener.
        mSipProfile = profile;
        mConnectionStatus.escalateStatus(Status.ConnectingSip);
        mLinphoneConnection.register(profile.getSipId(), profile.getAuthName(), profile.getAuthPassword(),
                profile.getSipServer(), profile.getSipServerPort());
    }

    /**
     * Called by LinphoneConnection on the main thread. A failure moves to the next SIP listener of
     * the account; once all of them failed the error is reported.
     */
    void onSipRegistrationState(boolean ok) {
        if (ok) {
            // Read before it is set, so the voicemail task starts only when the state changes from
            // unregistered to registered.
            boolean wasRegistered = mSipRegistered;
            mSipRegistered = true;
            mConnectionStatus.escalateStatus(Status.Connected);
            RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_REGISTRATION_OK");
            mEventManager.raiseNewEvent(1010);
            if (!wasRegistered) {
                // Removing before posting keeps a single voicemail chain even when an earlier run
                // is still queued.
                mHandler.removeCallbacks(mRefreshVoicemailTask);
                mHandler.post(mRefreshVoicemailTask);
            }
            // XMPP start is called on every success, renewals included.
            mXmppModule.start(mSipProfile);
        } else if (mSipProfile != null && mSipProfile.nextListener()) {
            RtuLog.i("SoftphoneManager: SIP registration failed, try next listener");
            registerSip(mSipProfile);
        } else {
            mSipRegistered = false;
            mConnectionStatus.escalateStatus(Status.SipRegistrationError);
            RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_REGISTRATION_ERROR");
            mEventManager.raiseNewEvent(1009);
        }
    }

    // RtuEventsListener: called on the registration task's worker thread.

    @Override
    public void registrationProgress(RtuProfile profile) {
        // Runs on the worker thread; ConnectionStatus takes its own lock, and the event reaches
        // listeners on the main thread.
        mConnectionStatus.escalateStatus(Status.ConnectingRtu);
    }

    @Override
    public void registrationCompleted(final RtuProfile profile) {
        // The profile is saved on the worker thread before SIP registration is posted to the main
        // thread, where Linphone is used.
        profile.save(mContext);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                registerSip(profile);
            }
        });
    }

    @Override
    public void registrationFailed(RtuProfile profile, int errorCode, String errorStr) {
        RtuLog.e("SoftphoneManager: registration failed (" + errorCode + ") " + errorStr);
        // Unlike a SIP failure there is no retry; the same error event is raised as for a final
        // SIP failure.
        mConnectionStatus.escalateStatus(Status.RtuRegistrationError);
        mEventManager.raiseNewEvent(1009);
    }

    @Override
    public void needToSelectTerminal(RtuProfile profile) {
        startActivity(TerminalSelectorActivity.class);
    }

    @Override
    public void requestToReplaceSingleTerminal(RtuProfile profile) {
        startActivity(ReuseSingleTerminalActivity.class);
    }

    /**
     * sipURI carries the description of the terminal that was taken over.
     */
    @Override
    public void singleTerminalReused(RtuProfile profile, String sipURI) {
        mEventManager.raiseNewEvent(1072, new Intent().putExtra("extra_old_terminal_name", sipURI));
    }

    @Override
    public void needToChangePassword(RtuProfile profile) {
        // The error is reported before the account screen opens.
        mConnectionStatus.escalateStatus(Status.RtuRegistrationError);
        mEventManager.raiseNewEvent(1009);
        startActivity(AccountPreferences.class);
    }

    private void startActivity(Class<?> activity) {
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        mContext.startActivity(new Intent(mContext, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    //----------- NETWORK -------------------------------------------------------------------------

    public void connectivityChanged() {
        logNetworkState();
        boolean usable = isNetworkUsable();
        if (mLinphoneConnection != null) {
            // The core learns about reachability before the registration is renewed.
            mLinphoneConnection.setNetworkReachable(usable);
        }
        if (usable) {
            // A usable network renews the registration with sipOnly set to false.
            updateRegistration(false);
        } else if (mProfile != null) {
            mConnectionStatus.escalateStatus(Status.Offline);
        }
    }

    public void logNetworkState() {
        RtuLog.i("SoftphoneManager: network " + Utils.getCurrentNetworkInfo(mContext));
    }

    private boolean isNetworkUsable() {
        NetworkInfo info = Utils.getCurrentNetworkInfo(mContext);
        return Utils.isNetworkConnected(info)
                && (!mSettings.getUseWifiOnly() || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    //----------- CAPABILITIES --------------------------------------------------------------------

    public boolean isGcmAvailable() {
        RtuAccountInfo info = mProfile == null ? null : mProfile.getAccountInfo();
        // Push mode needs both support in the account info and a stored, non-empty cloud messaging
        // registration id.
        return info != null && info.isGcmAvailable()
                && !TextUtils.isEmpty(CloudMessagingService.loadRegistrationId(mContext));
    }

    public boolean isInCall() {
        LinphoneCore lc = getLC();
        return lc != null && lc.getCalls().length > 0;
    }

    public boolean canCall() {
        // Calling needs a started core, a Connected status and no active call.
        return getLC() != null && mLinphoneConnection.isLinphoneStarted()
                && mConnectionStatus.getStatus() == Status.Connected && !isInCall();
    }

    public boolean hasVideoSupport() {
        return AndroidCameraConfiguration.retrieveCameras().length > 0;
    }

    public boolean videoAvailable() {
        LinphoneCore lc = getLC();
        if (lc == null || mProfile == null || !hasVideoSupport() || !mSettings.getEnableVideo()) {
            return false;
        }
        PayloadType[] codecs = lc.getVideoCodecs();
        // The profile decides whether its video codecs match those the core offers.
        return mProfile.matchVideoCodecs(Arrays.asList(codecs));
    }

    public boolean isSupportFavoriteContacts() {
        RtuAccountInfo info = mProfile == null ? null : mProfile.getAccountInfo();
        return info != null && info.systemInfo != null && info.systemInfo.rtuVersion != null
                && info.systemInfo.rtuVersion.isSupportFavoriteContacts();
    }

    //----------- PERIODIC TASKS ------------------------------------------------------------------

    public void clearMissedCalls() {
        mCallManager.clearMissedCalls();
    }

    /**
     * Server missed calls are fetched every minute while do-not-disturb is on.
     */
    public void scheduleRefreshMissedCallsTask() {
        // The post runs the first refresh at once; later runs come every minute from the task
        // itself.
        if (!mRefreshMissedCallsScheduled) {
            mRefreshMissedCallsScheduled = true;
            mHandler.post(mRefreshMissedCallsTask);
        }
    }

    public void cancelRefreshMissedCallsTask() {
        // Clearing the flag lets a later DND-on start a new chain.
        mRefreshMissedCallsScheduled = false;
        mHandler.removeCallbacks(mRefreshMissedCallsTask);
    }

    public void cancelRefreshVoicemailTask() {
        mHandler.removeCallbacks(mRefreshVoicemailTask);
    }

    private final Runnable mRefreshMissedCallsTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(mContext, MissedCallsNotificationService.class);
            intent.putExtra("IS_LOCAL_MISSED_CALL", false);
            mContext.startService(intent);
            // Reschedules itself, so the chain runs until removeCallbacks cancels it.
            mHandler.postDelayed(this, REFRESH_MISSED_CALLS_PERIOD);
        }
    };

    private final Runnable mRefreshVoicemailTask = new Runnable() {
        @Override
        public void run() {
            VoicemailService.requestVoicemailMessages(mContext);
            // Same self-rescheduling chain, every five minutes, stopped only by
            // cancelRefreshVoicemailTask.
            mHandler.postDelayed(this, REFRESH_VOICEMAIL_PERIOD);
        }
    };

    /**
     * The DND state reported by the server (1070) starts or stops the missed calls refresh. A
     * change of the notification type only is not a DND change.
     */
    private final SoftphoneEventListener mDndListener = new SoftphoneEventListener() {
        @Override
        public void onNewEvent(int eventType, Intent data) {
            if (eventType == 1070 && data.hasExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA")
                    && !data.hasExtra("CHANGE_NOTIFICATION_TYPE_EXTRA")) {
                if (data.getBooleanExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false)) {
                    scheduleRefreshMissedCallsTask();
                } else {
                    cancelRefreshMissedCallsTask();
                }
            }
        }
    };

    //----------- RECEIVERS -----------------------------------------------------------------------

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CLEAR_MISSED_EVENTS.equals(action)) {
                clearMissedCalls();
            } else if (ACTION_CLEAR_DND_NOTIFICATION.equals(action)) {
                mSettings.setIsDNDNotificationClosedManually(true);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && !isInitialStickyBroadcast()) {
                RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_CONNECTIVITY_CHANGED");
                // Only raises the event; connectivityChanged is not called from here.
                mEventManager.raiseNewEvent(1026);
            }
        }
    };

    /**
     * A GSM call starting (1013) or ending (1023) while a SIP call runs holds or resumes it.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Starts at IDLE, as for a device with no GSM call when the listener is attached.
        private int mLastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == mLastState) {
                return;
            }
            // Leaving IDLE, for RINGING or OFFHOOK, raises 1013 once, and RINGING to OFFHOOK
            // raises nothing; IDLE to RINGING to OFFHOOK to IDLE gives 1013 and then 1023.
            if (mLastState == TelephonyManager.CALL_STATE_IDLE) {
                RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_GSM_CALL_STATE_RINGING");
                mEventManager.raiseNewEvent(1013);
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_GSM_CALL_STATE_IDLE");
                mEventManager.raiseNewEvent(1023);
            }
            // Updated on every change, so the next state is compared with this one.
            mLastState = state;
        }
    };
}
