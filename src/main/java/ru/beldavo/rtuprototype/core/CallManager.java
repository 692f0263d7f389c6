/*
 * Runs the life of a softphone call around the Linphone core, together with the local call
 * history. newCallState receives each call state change and drives ringing, stream muting,
 * Bluetooth SCO, video preview, the duration timer and the end-of-call tone, then raises events
 * 1004 and 1005. Outgoing calls go through pendingCall, which checks the number and opens the call
 * screen, and then through call, which sends the invite; acceptCall and declineCall answer
 * incoming calls. History is kept in a SQLite helper and an in-memory CombinedCallLog that are
 * changed together, with new rows coming from tracked local calls and from server-reported missed
 * calls deduplicated by call id.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.Reason;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.MissedCallsNotificationService;
import ru.beldavo.rtuprototype.OnNeedToRefreshCallLogListListener;
import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.misc.CombinedCallLog;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.db.CallLogContract.CallLogEntry;
import ru.beldavo.rtuprototype.model.db.CallLogDbHelper;
import ru.beldavo.rtuprototype.model.db.OnDBActionListener;
import ru.beldavo.rtuprototype.rtuconnection.OnServerMissedCallsActionListener;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;

public class CallManager {

	/**
	 * Extra key under which updateDurationInfo puts the elapsed seconds in the intent of event
	 * 1027.
	 */
	public static final String UPDATE_CALL_DURATION_EXTRA = "UPDATE_CALL_DURATION_EXTRA";
	private final Context mContext;
	private final SoftphoneManager mSoftphoneManager;
	/**
	 * Created once in the constructor and reused for every call; newCallState updates it and
	 * pendingCall sets its video and tracked flags before the call is placed.
	 */
	private RtuClientCall mCurrentCall;
	/**
	 * Non-null only while ringing: startRinging checks for null so it never starts a second
	 * player, and stopRinging releases the player and sets this back to null.
	 */
	private MediaPlayer mRingerPlayer;
	private final Vibrator mVibrator;
	private final CallLogDbHelper mDbHelper;
	private CombinedCallLog mCombinedCallLog;
	/**
	 * The counter and mMissedCallsList always change together: addMissedCall increments both and
	 * clearMissedCalls resets both.
	 */
	private int mMissedCalls;
	private ArrayList<LinphoneCallLog> mMissedCallsList = new ArrayList<LinphoneCallLog>();
	private CustomAudioManager mAudioManager;
	private CameraManager mCameraManager;
	private OnNeedToRefreshCallLogListListener mOnNeedToRefreshCallLogListListener;
	/**
	 * Guarded by synchronizing on the list itself, and re-sorted with
	 * RtuVoicemailMessageInfo.COMPARATOR after every replacement.
	 */
	private ArrayList<RtuVoicemailMessageInfo> mVoicemailMessages = new ArrayList<>();

	//----------- UPDATE TIMER --------------------------------------------------------------------

	/**
	 * Class used for raising the call duration event
	 * every second.
	 */
	private class UpdateTimer {

		/**
		 * Bound to the main looper, so every tick and each updateDurationInfo call runs on the
		 * main thread.
		 */
		private final Handler mHandler;
		private int mDuration;
		/**
		 * Guards startTimer so that a repeated start during a running call does not reset the
		 * count.
		 */
		private boolean mStarted = false;

		public UpdateTimer(Context context) {
			mHandler = new Handler(context.getMainLooper());
		}

		/**
		 * Does nothing while the timer is running, so a second StreamsRunning state keeps the
		 * current duration. Otherwise it first clears any leftover tick, then counts from zero.
		 */
		public void startTimer() {
			if (!mStarted) {
				stopTimer();
				mDuration = 0;
				mStarted = true;
				startTimerLoop();
			}
		}

		/**
		 * Each tick reposts itself 1000 ms later, so after three ticks mDuration is 3 and
		 * listeners have seen 1, 2 and 3. The loop ends only when stopTimer removes the pending
		 * callbacks.
		 */
		private void startTimerLoop() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDuration++;
					updateDurationInfo(mDuration);
					startTimerLoop();
				}
			}, 1000);
		}

		/**
		 * removeCallbacksAndMessages(null) drops every pending tick on this handler; the handler
		 * is private to the timer, so no other work is lost.
		 */
		public void stopTimer() {
			mStarted = false;
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	private UpdateTimer mUpdateTimer;

	//----------- END of UPDATE TIMER -------------------------------------------------------------

	//----------------- CONSTRUCTOR AND COMMON INIT METHODS ---------------------------------------

	public CallManager(Context context) {
		mContext = context;
		mSoftphoneManager = SoftphoneManager.get(mContext);

		// The wrapper needs the softphone manager, so it is built after SoftphoneManager.get.
		mCurrentCall = new RtuClientCall(mSoftphoneManager);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mDbHelper = new CallLogDbHelper(context.getApplicationContext());
		mCombinedCallLog = new CombinedCallLog();
		// Loads the stored history into memory before any getter can be called on the combined
		// log.
		rebuildLists();
		AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager = new CustomAudioManager(context, mgr);
		// Any headset plug or unplug turns the speakerphone off, whatever the new state is.
		mAudioManager.setHeadsetStateListener(new CustomAudioManager.HeadsetStateListener() {
			@Override
			public void onHeadsetStateChanged(int state) {
				mAudioManager.setSpeakerphoneOn(false);
			}
		});
		mCameraManager = new CameraManager(mSoftphoneManager);
		mUpdateTimer = new UpdateTimer(mContext);
	}

	public CustomAudioManager getAudioManager() {
		return mAudioManager;
	}

	/**
	 * Reads every stored row, sorts it by timestamp and replaces the contents of the combined log,
	 * discarding whatever it held in memory.
	 */
	public void rebuildLists() {
		mCombinedCallLog.rebuild(getRawCallLogs());
	}

	//----------------- AUDIO SETTINGS ------------------------------------------------------------

	public void newCallState(final LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state) {
		// The wrapper is updated before any branch, so getCurrentCallState reports the new state
		// even when the GSM check below returns early.
		mCurrentCall.update(call, state);
		RtuLog.d("dbg", "newCallState: " + state);
		if (state == LinphoneCall.State.IncomingReceived) {
			//start listen headset plugged/unplugged state and bluetooth sco state
			mAudioManager.activateHeadsetStateListener(true);
			mAudioManager.activateBluetoothScoStateListener(true);

			RtuLog.d("dbg", "getCalls().length = " + lc.getCalls().length);
			// While a GSM call is active, the incoming SIP call is terminated and the method
			// returns early, so it skips ringing, the events and the missed-call service start.
			if (Utils.isInGsmCall(mContext)) {
				RtuLog.d("dbg", "decline call on second line");
				mSoftphoneManager.getLC().terminateCallOnSecondLine(call);
				return;
			}

			// Every muted stream except STREAM_RING, because the ringtone player below plays on
			// that stream.
			setupSoundForIncoming();

			startRinging(lc);

			RtuLog.i("CallManager: start incoming call activity");
			CallActivity.incomingCall(mContext);
		} else if (state == LinphoneCall.State.OutgoingInit) {
			//start listen headset plugged/unplugged state and bluetooth sco state
			mAudioManager.activateHeadsetStateListener(true);
			mAudioManager.activateBluetoothScoStateListener(true);

			// Only an outgoing call whose current params have video starts a camera preview, here
			// with camera id -1.
			LinphoneCallParams localParams = call.getCurrentParamsCopy();
			if (localParams.getVideoEnabled()) {
				mCameraManager.setupVideoPreview(-1);
			}
		} else if (state == LinphoneCall.State.Connected) {
			RtuLog.i("CallManager: connected");
			// At Connected the preview is released, every stream including ring is muted, SCO is
			// turned on and ringing stops.
			mCameraManager.releaseVideoPreview();
			setupSoundForConnectedState();
			stopRinging();
		} else if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) {
			// Error and CallEnd share one path: both listeners are switched off, ringing stops,
			// streams are unmuted, and endCall terminates all calls and plays the end tone.
			mAudioManager.activateHeadsetStateListener(false);
			mAudioManager.activateBluetoothScoStateListener(false);
			stopRinging();
			releaseSound();
			endCall();
		} else if (state == LinphoneCall.State.StreamsRunning) {
			RtuLog.i("CallManager: start conversation");

			LinphoneCallParams localParams = call.getCurrentParamsCopy();
			LinphoneCallParams remoteParams = call.getRemoteParams();
			RtuLog.i("CallManager: local video: " + localParams.getVideoEnabled() + ", remote video: " + remoteParams.getVideoEnabled());

			// Timing starts when media streams run, not at Connected, so the displayed duration
			// counts from the start of audio.
			startDurationTimer();
		} else if (state == LinphoneCall.State.OutgoingEarlyMedia) {
			setupSoundForOutgoing();
		} else if (state == LinphoneCall.State.CallUpdatedByRemote) {
			RtuLog.i("CallManager: call updated by remote");
			LinphoneCallParams localParams = call.getCurrentParamsCopy();
			LinphoneCallParams remoteParams = call.getRemoteParams();
			RtuLog.i("CallManager: local video: " + localParams.getVideoEnabled() + ", remote video: " + remoteParams.getVideoEnabled());
		} else if (state == LinphoneCall.State.CallReleased) {
			RtuLog.d("dbg", "stop iterator in call releasing");
			// CallReleased is the only state that stops the timer and the core's iterator, which
			// pendingCall started with startFastIterator.
			stopDurationTimer();
			mSoftphoneManager.getLinphoneConnection().stopIterator(mSoftphoneManager.isGcmAvailable());
		}

		RtuLog.i("RAISE_EVENT", " CallManager -> EVENT_NEW_CALL_STATE");
		// Raised for every state except the GSM early return.
		mSoftphoneManager.getEventManager().raiseNewEvent(1004);
		RtuLog.i("RAISE_EVENT", " CallManager -> EVENT_UPDATE_STATUS");
		mSoftphoneManager.getEventManager().raiseNewEvent(1005);

		// Checked on every state change, so the service is started each time the call's log status
		// reads Missed, not once per call.
		if (call.getCallLog().getStatus() == LinphoneCallLog.CallStatus.Missed) {
			Intent missedCallIntent = new Intent(mContext, MissedCallsNotificationService.class);
			missedCallIntent.putExtra("IS_LOCAL_MISSED_CALL", true);
			mContext.startService(missedCallIntent);
		}
	}

	private void startDurationTimer() {
		mUpdateTimer.startTimer();
	}

	private void stopDurationTimer() {
		mUpdateTimer.stopTimer();
	}

	/**
	 * Undoes setupSoundForConnectedState: all five streams unmuted, SCO off and the sound mode
	 * released.
	 */
	private void releaseSound() {
		RtuLog.d("releaseSound()");
		mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.releaseSoundMode();
	}

	private void setupSoundForConnectedState() {
		RtuLog.d("setupSoundForConnectedState()");
		mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		mAudioManager.setBluetoothScoOn(true);
		mAudioManager.initSoundMode();
	}

	/**
	 * Unlike the outgoing and connected setups, the ring stream stays audible so the ringtone can
	 * be heard, and SCO is already switched on during ringing.
	 */
	private void setupSoundForIncoming() {
		RtuLog.d("setupSoundForIncoming()");
		mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		mAudioManager.setBluetoothScoOn(true);
		mAudioManager.checkForSamsungS4SnapdragonSoundSettings();
	}

	/**
	 * Function mutes the other streams while
	 * the outgoing call plays early media
	 */
	private void setupSoundForOutgoing() {
		// Unlike the connected setup, this turns on neither SCO nor initSoundMode; it only
		// silences other streams while early media plays.
		RtuLog.d("setupSoundForOutgoing()");
		mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		mAudioManager.checkForSamsungS4SnapdragonSoundSettings();
	}

	public void setVideoPreviewForOutgoing(SurfaceView surface, SurfaceHolder.Callback callback) {
		mCameraManager.setSurfaceHolder(surface, callback);
	}

	public boolean setVideoPreviewCameraId(int cameraId) {
		return mCameraManager.setupVideoPreview(cameraId);
	}

	public boolean switchVideoPreviewCamera() {
		return mCameraManager.switchVideoPreviewCamera();
	}

	/**
	 * Restarts the preview on whichever camera the camera manager last used.
	 */
	public boolean startVideoPreviewForOutgoing() {
		return mCameraManager.setupVideoPreview(mCameraManager.getCurrentCameraId());
	}

	public void stopVideoPreviewForOutgoing() {
		mCameraManager.releaseVideoPreview();
	}

	private void startRinging(LinphoneCore core) {
		// The remote clear user name is matched against the phone's contacts through PhoneLookup,
		// and the first match's lookup key is kept.
		String uri = core.getRemoteAddress().getClearUserName();

		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(uri));
		Cursor c = mContext.getContentResolver().query(lookupUri, new String[]{ContactsContract.Data.LOOKUP_KEY}, null, null, null);
		String lookupKey = null;
		try {
			if (c.moveToFirst()) lookupKey = c.getString(0);
		} finally {
			Utils.closeCursor(c);
		}

		// Ringtone choice: the contact's personal ringtone, else the general setting, each dropped
		// if its content URI no longer exists; null falls back to the system default ringtone
		// below.
		String ringtone = null;
		if (lookupKey != null) {
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			ringtone = Utils.getPersonalRingtone(mContext, contactUri);
			if (ringtone != null && !Utils.contentUriExists(mContext, ringtone))
				ringtone = null;
		}

		if (ringtone == null) {
			ringtone = Utils.getGeneralRingtone(mContext);
			if (ringtone != null && !Utils.contentUriExists(mContext, ringtone))
				ringtone = null;
		}

		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		try {
			// Pattern 0, 1000, 1000 with repeat index 1 vibrates for one second and pauses for one
			// second in a loop until stopRinging cancels it.
			if (am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) && mVibrator != null) {
				long[] pattern = {0, 1000, 1000};
				mVibrator.vibrate(pattern, 1);
			}

			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

				Uri ringtoneUri;
				if (ringtone == null) {
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else {
					ringtoneUri = Uri.parse(ringtone);
				}
				// A data source failure is only printed; any later exception, from prepare for
				// instance, is caught by the outer handler and logged, so incoming-call handling
				// continues without a ringtone.
				try {
					mRingerPlayer.setDataSource(mContext, ringtoneUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mRingerPlayer.prepare();
				mRingerPlayer.setLooping(true);
				mRingerPlayer.start();
			} else {
				Log.w("Linphone", "already ringing");
			}
		} catch (Exception e) {
			Log.e("Linphone", "cannot handle incoming call");
			e.printStackTrace();
		}
	}

	/**
	 * Called at Connected, Error and CallEnd; the player part is skipped when nothing is ringing,
	 * and the vibrator is cancelled every time.
	 */
	public void stopRinging() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.reset();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	//------------------ CALL LOG METHODS ---------------------------------------------------------

	/**
	 * Function checks the number and starts the outgoing call activity.
	 *
	 * @param nbr  number to call
	 * @param ctx  context calling from
	 * @return tells caller if it all works properly
	 */
	public boolean pendingCall(String nbr, Context ctx, boolean withSave, boolean withVideo) {

		// Same as the five-argument form with a null display name.
		return pendingCall(nbr, null, ctx, withSave, withVideo);
	}

	/**
	 * Function determines if user is able to call,
	 * checks the number and starts the outgoing call activity.
	 *
	 * @param nbr  number to call
	 * @param name user name shown
	 * @param ctx  context calling from
	 * @return tells caller if it all works properly
	 */
	public boolean pendingCall(String nbr, String name, Context ctx, boolean withSave, boolean withVideo) {
		// Only checks and prepares: the invite is sent later by call. The order is the permission
		// check, an address parse used purely as validation, the flags on the current call, the
		// call screen, then the fast iterator.
		RtuLog.i("SoftphoneManager: pendingCall to " + nbr);
		if (!mSoftphoneManager.canCall())
		{
			Toast.makeText(ctx, ctx.getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
			return false;
		}
		try
		{
			// Builds "sip:" + normalized number + "@" + server + ":" + port; a
			// LinphoneCoreException means the number is unusable and shows the incorrect-number
			// alert.
			LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + Utils.normalizeNumberForCall(nbr) + "@" + mSoftphoneManager.getProfile().getSipServer() + ":" + mSoftphoneManager.getProfile().getSipServerPort());
		} catch (LinphoneCoreException e)
		{
			Utils.showAlert(ctx, R.string.incorrect_number);
			return false;
		} catch (Exception e)
		{
			RtuLog.e("Can't call due to unexpected exception", e);
			Toast.makeText(ctx, ctx.getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
			return false;
		}

		mCurrentCall.setWithVideo(withVideo);
		mCurrentCall.setTracked(withSave);
		CallActivity.startOutgoingCall(ctx, nbr, null, withSave, withVideo);

		RtuLog.d("dbg", "start iterator in call initiation");
		// Started here and stopped in newCallState at CallReleased.
		mSoftphoneManager.getLinphoneConnection().startFastIterator();

		return true;
	}

	/**
	 * Function creates a tracked call.
	 *
	 * @param nbr       user subscriber number
	 * @param withVideo if call should be with video
	 */

	public void call(String nbr, boolean withVideo) {
		// Shorthand for a tracked call (withSave true) with no display name.
		call(nbr, null, true, withVideo);
	}

	public void call(String nbr, String displayName, boolean withSave, boolean withVideo) {
		RtuLog.i("SoftphoneManager: call to " + nbr);
		// Clears the pending state on the current call before the invite is sent.
		mCurrentCall.clearPendingCall();
		LinphoneAddress address;
		try
		{
			// Same address format as pendingCall; if parsing fails the method logs and returns
			// without raising event 1003.
			address = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + Utils.normalizeNumberForCall(nbr) + "@" + mSoftphoneManager.getProfile().getSipServer() + ":" + mSoftphoneManager.getProfile().getSipServerPort());

		} catch (LinphoneCoreException e1)
		{
			RtuLog.e("Call failed", e1);
			return;
		}
		if (displayName != null)
			address.setDisplayName(displayName);

		// Sets the core's video flag first, because the params below take their video setting from
		// isVideoEnabled, not from withVideo directly.
		tryToEnableVideo(withVideo);
		LinphoneCallParams params = mSoftphoneManager.getLC().createDefaultCallParameters();
		// onNewCall stores only call logs whose getTracked is true, so withSave false keeps a call
		// out of the history.
		params.setTracked(withSave);
		if (!mSoftphoneManager.getLC().isVideoEnabled())
		{
			params.setVideoEnabled(false);
			RtuLog.d("video enabled: false");
		} else
		{
			RtuLog.d("video enabled: true");
			params.setVideoEnabled(true);
		}

		try
		{
			// A failed invite is only printed, and event 1003 is still raised below.
			mSoftphoneManager.getLC().inviteAddressWithParams(address, params);
		} catch (LinphoneCoreException e)
		{
			e.printStackTrace();
		}

		RtuLog.i("RAISE_EVENT", "CallManager" + " -> " + "EVENT_CALL");
		mSoftphoneManager.getEventManager().raiseNewEvent(1003);
	}

	public void acceptCall(boolean withVideo) {
		try
		{
			// Answers the core's current call, if any. Here params take video straight from
			// withVideo, unlike call, which follows the core's video flag.
			LinphoneCall call = mSoftphoneManager.getLC().getCurrentCall();

			tryToEnableVideo(withVideo);
			LinphoneCallParams params = mSoftphoneManager.getLC().createDefaultCallParameters();
			params.setVideoEnabled(withVideo);

			if (call != null)
				mSoftphoneManager.getLC().acceptCallWithParams(call, params);

		} catch (LinphoneCoreException e)
		{
			e.printStackTrace();
		}
	}

	private void tryToEnableVideo(boolean isVideoCall) {
		// Video is enabled only when it is both requested and available; otherwise it is
		// explicitly disabled.
		boolean enabled = isVideoCall && mSoftphoneManager.videoAvailable();
		mSoftphoneManager.getLinphoneConnection().enableVideo(enabled);
	}

	/**
	 * Called by the update timer once per second with the elapsed seconds.
	 */
	public void updateDurationInfo(int duration) {
		mSoftphoneManager.getEventManager().raiseNewEvent(1027,
				new Intent().putExtra(CallManager.UPDATE_CALL_DURATION_EXTRA, duration));
	}

	private List<LinphoneCallLog> getRawCallLogs() {
		// Reads every row on each rebuild; sorting happens here, before CombinedCallLog sees the
		// list.
		List<LinphoneCallLog> dbCallLogList = mDbHelper.readCallLogs();
		Utils.sortLinphoneCallLogListByTimestamp(dbCallLogList);
		return dbCallLogList;
	}

	/**
	 * Walks the core's call logs in the order the core returns them and gives the first remote
	 * number that is not the voicemail number. For logs [voicemail, 555] it returns 555, and it
	 * returns "" when there are no logs or all of them are voicemail.
	 */
	public String getLastNumber() {
		LinphoneCallLog [] logs = mSoftphoneManager.getLC().getCallLogs();
		String remoteNumber;
		// Stays empty when there is no profile, so the comparison below then skips only entries
		// whose remote name is empty.
		String voicemailNumber = "";

		if (logs.length == 0) return "";
		if (mSoftphoneManager.getProfile() != null)
			voicemailNumber = mSoftphoneManager.getProfile().getVoicemailNumber();

		for (LinphoneCallLog log : logs)
		{
			remoteNumber = Utils.getRemoteClearUserName(log);
			if (!voicemailNumber.equals(remoteNumber)) return remoteNumber;
		}

		return "";
	}

	public void clearMissedCalls() {

		RtuLog.d("dbg", "clear missed calls");
		// After resetting, the notification service is started with the same local flag
		// newCallState uses, so it can refresh the missed-call pane.
		mMissedCalls = 0;
		mMissedCallsList.clear();

		//Used to update missed call notifications pane (to clear a number from it)
		Intent missedCallIntent = new Intent(mContext, MissedCallsNotificationService.class);
		missedCallIntent.putExtra
				("IS_LOCAL_MISSED_CALL", true);
		mContext.startService(missedCallIntent);
	}

	public void clearCallLog() {
		// Recreating the table removes every stored record, and clearing the memory copy keeps
		// both stores matching.
		mDbHelper.recreateTable();
		mCombinedCallLog.clear();
	}

	/**
	 * Returns all calls sorted in the history
	 * @return all call records
	 */
	public List<CustomCallLog> getCalls() {
		// The loops only write debug logs; the list comes straight from the combined log.
		List<CustomCallLog> recordsList = mCombinedCallLog.getCallLog();
		for(CustomCallLog customCallLog : recordsList)
		{
			RtuLog.d("Local Debug Log", "========== Call Manager Get All Calls New Custom Call Log");
			for(LinphoneCallLog callLog : customCallLog.getCalls())
			{
				RtuLog.d("Local Debug Log","Call id = " + callLog.getCallId() + " Is New Entry = " + callLog.isNewEntry());
			}
		}
		return recordsList;
	}

	public List<CustomCallLog> getMissedCalls() {
		return mCombinedCallLog.getMissedCallLog();
	}

	public void onNewCall(LinphoneCallLog callLog) {
		RtuLog.i("onNewCall: " +
				"from:" + callLog.getFrom().toString() +
				", to:" + callLog.getTo().toString() +
				", status: " + callLog.getStatus().toString());

		boolean tracked = callLog.getTracked();
		if (tracked)
		{
			LinphoneCallLog savedLog = mDbHelper.insert(callLog);
			// The size cap is checked before the add: with 100 or more entries listed, the last
			// one is removed from memory and the database, then the new log is added.
			if (getCalls().size() >= 100)
				removeLastRecord();
			mCombinedCallLog.addCall(savedLog);
		}
	}

	public void onServerMissedCallsReceived(ArrayList<RtuServerMissedCallInfo> serverCallsList,
										  OnServerMissedCallsActionListener onServerMissedCallsActionListener)
	{
		LinphoneCallLog currentCallLog = null;
		ArrayList<RtuServerMissedCallInfo> newServerMissedCalls = new ArrayList<>();
		String[] projection = new String[] {
				CallLogEntry.COLUMN_NAME_CALL_FROM,
				CallLogEntry.COLUMN_NAME_CALL_TO,
				CallLogEntry.COLUMN_NAME_CALL_DIRECTION,
				CallLogEntry.COLUMN_NAME_CALL_STATUS,
				CallLogEntry.COLUMN_NAME_CALL_TIMESTAMP,
				CallLogEntry.COLUMN_NAME_CALL_DURATION,
				CallLogEntry.COLUMN_NAME_CALL_REASON,
				CallLogEntry.COLUMN_NAME_CALL_ID,
				CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY
		};

		// Each server entry is looked up by call id, and only ids not yet stored are inserted,
		// counted as missed, added to memory and collected for the listener.
		for(RtuServerMissedCallInfo serverCallLog : serverCallsList)
		{
			Cursor currentIdSearchCursor = mDbHelper.getCursorWithData(
					CallLogEntry.TABLE_NAME,
					projection,
					CallLogEntry.COLUMN_NAME_CALL_ID + "=?",
					new String[]{serverCallLog.getCallId()},
					null,
					null,
					null);

			// An id that is already stored is skipped, so repeated server deliveries of the same
			// missed call do not create duplicates.
			if(!currentIdSearchCursor.moveToFirst())
			{
				currentCallLog = mDbHelper.insert(serverCallLog);
				addMissedCall(currentCallLog);
				if (getCalls().size() >= 100) {
					removeLastRecord();
				}
				mCombinedCallLog.addCall(currentCallLog);
				newServerMissedCalls.add(serverCallLog);

				RtuLog.d("Local Debug Log", "========== Recieved New Server Call Log");
				RtuLog.d("Local Debug Log", "Call id = " + serverCallLog.getCallId() + " Is New Entry = " + serverCallLog.isNewEntry());
			}

			currentIdSearchCursor.close();
		}

		// The listener is called only when at least one call was new, and receives the refresh
		// listener set by setOnNeedToRefreshCallLogListListener.
		if(newServerMissedCalls.size() > 0)
			onServerMissedCallsActionListener.onServerMissedCallStored(newServerMissedCalls, getOnNeedToRefreshCallLogListListener());
	}

	private void removeLastRecord() {
		// Takes the last element of the grouped history and removes it from both the combined log
		// and the database.
		CustomCallLog callLog = getCalls().get(getCalls().size() - 1);
		mCombinedCallLog.removeRecord(callLog);
		mDbHelper.remove(callLog);
	}

	/**
	 * Memory is updated right away, and the database removal reports through onRemovedListener.
	 */
	public void removeRecords(List<CustomCallLog> list, OnDBActionListener onRemovedListener) {
		mCombinedCallLog.removeRecords(list);
		mDbHelper.remove(list, onRemovedListener);
	}

	public void updateDBStringValue(CustomCallLog callLog, String valueToUpdate, String selection, String selectionArg, String newValue)
	{
		mDbHelper.updateStringValue(callLog, valueToUpdate, selection, selectionArg, newValue);
	}

	public void updateDBIntegerValue(LinphoneCallLog callLog,
									 String valueToUpdate, String selection, String selectionArg,
									 int newValue, OnDBActionListener onDBActionListener)
	{
		mDbHelper.updateIntValue(callLog, valueToUpdate, selection, selectionArg, newValue, onDBActionListener);
	}

	/**
	 * Called by onServerMissedCallsReceived for each newly stored server call.
	 */
	public void addMissedCall(LinphoneCallLog log) {
		mMissedCalls++;
		mMissedCallsList.add(log);
	}

	//---------------- end of CALL LOG METHODS ----------------------------------------------------

	public LinphoneCall.State getCurrentCallState() {
		return mCurrentCall.getState();
	}

	public RtuClientCall getCurrentCall() {
		return mCurrentCall;
	}

	public void endCall() {
		LinphoneCore lc = mSoftphoneManager.getLC();
		// Every call is terminated, not just the current one, before the end tone is prepared.
		lc.terminateAllCalls();

		try {
			MediaPlayer callEndedPlayer = new MediaPlayer();
			callEndedPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			// Plays the raw call_ended resource on the voice-call stream. The player is released
			// in either the completion or the error callback, and both also turn the speakerphone
			// off.
			callEndedPlayer.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/call_ended"));
			callEndedPlayer.setLooping(false);
			callEndedPlayer.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							RtuLog.d("dbg", "Call ended player is in prepared state");
							try {
								mp.start();
							} catch (Exception e) {
								RtuLog.e("exception while starting call ended player: ", e);
							}
						}
					}
			);
			callEndedPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							RtuLog.d("dbg", "Call ended player is in completed state");
							try {
								mp.reset();
								mp.release();
							} catch (Exception e) {
								RtuLog.e("exception while releasing call ended player: ", e);
							}
							getAudioManager().setSpeakerphoneOn(false);
						}
					}
			);
			callEndedPlayer.setOnErrorListener(
					new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							RtuLog.d("dbg", String.format("Call ended player is in error state " +
									"(what=%d, extra=%d)", what, extra));
							try {
								mp.reset();
								mp.release();
							} catch (Exception e) {
								RtuLog.e("exception while releasing call ended player: ", e);
							}
							getAudioManager().setSpeakerphoneOn(false);
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener, which would release the player a
							// second time.
							return true;
						}
					}
			);
			// Returns at once; playback begins in onPrepared, and a failed setup before this point
			// is only logged.
			callEndedPlayer.prepareAsync();
		} catch (Exception e) {
			RtuLog.e("Exception while starting call ended player: ", e);
		}
	}

	/**
	 * Declines every non-null call the core holds, giving Busy as the reason.
	 */
	public void declineCall() {
		LinphoneCore lc = mSoftphoneManager.getLC();
		LinphoneCall[] calls = lc.getCalls();
		for (LinphoneCall call : calls) {
			if (call != null) {
				lc.declineCall(call, Reason.Busy);
			}
		}
	}

	public int getMissedEventsCount() {
		return mMissedCalls;
	}

	/**
	 * Returns the list from the sort helper applied to the held missed-call list.
	 */
	public List<LinphoneCallLog> getMissedEventsList() {
		return Utils.sortLinphoneCallLogListByTimestamp(mMissedCallsList);
	}

	/**
	 * Returns true when the unread state may have changed: the sizes differ, or a saved message
	 * with the same guid has a different unread flag. Null clears the list and returns false.
	 * Saved [A unread] and new [A read] gives true; saved [A] and new [B] gives false, because no
	 * guid matches. In both cases the list is replaced and sorted.
	 */
	public boolean setVoicemailMessages(List<RtuVoicemailMessageInfo> voicemailMessages) {
		boolean unreadCountChanged = false;
		synchronized (mVoicemailMessages) {
			if (voicemailMessages == null) {
				mVoicemailMessages.clear();
			} else {
				if (mVoicemailMessages.size() == voicemailMessages.size()) {
					for (RtuVoicemailMessageInfo newVoicemailMessage : voicemailMessages) {
						for (RtuVoicemailMessageInfo savedVoicemailMessage : mVoicemailMessages) {
							if (savedVoicemailMessage.equalsByGuid(newVoicemailMessage)) {
								if (savedVoicemailMessage.isUnread() != newVoicemailMessage.isUnread()) {
									unreadCountChanged = true;
								}
								break;
							}
						}
						// Stops the outer loop at the first difference found.
						if (unreadCountChanged) {
							break;
						}
					}
				} else {
					unreadCountChanged = true;
				}
				mVoicemailMessages.clear();
				mVoicemailMessages.addAll(voicemailMessages);
				Collections.sort(mVoicemailMessages, RtuVoicemailMessageInfo.COMPARATOR);
			}
		}
		return unreadCountChanged;
	}

	/**
	 * Counts under the same lock as setVoicemailMessages, so it never sees a half-replaced list.
	 */
	public int getUnreadVoicemailMessagesCount() {
		int count = 0;
		synchronized (mVoicemailMessages) {
			for (RtuVoicemailMessageInfo voicemailMessageInfo : mVoicemailMessages) {
				if (voicemailMessageInfo.isUnread()) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Always returns null.
	 */
	public String getRemoteName() {
		return null;
	}

	/**
	 * Returns the contact name for the current call's remote user, falls back to the raw clear
	 * user name, and gives "" when there is no current call.
	 */
	public String getCurrentCallDisplayName() {
		LinphoneCall call = mSoftphoneManager.getLC().getCurrentCall();
		if (call == null) {
			return "";
		}

		String displayname = AndroidContactOperations.findDisplayNameForContactByNumber(mContext, call.getRemoteAddress().getClearUserName());

		if (displayname == null) {
			displayname = call.getRemoteAddress().getClearUserName();
		}

		return displayname;
	}

	/**
	 * This listener is handed to the server missed-calls callback in onServerMissedCallsReceived.
	 */
	public void setOnNeedToRefreshCallLogListListener(OnNeedToRefreshCallLogListListener listener)
	{
		mOnNeedToRefreshCallLogListListener = listener;
	}

	public OnNeedToRefreshCallLogListListener getOnNeedToRefreshCallLogListListener()
	{
		return mOnNeedToRefreshCallLogListListener;
	}
}
