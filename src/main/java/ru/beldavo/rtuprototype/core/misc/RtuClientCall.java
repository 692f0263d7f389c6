package ru.beldavo.rtuprototype.core.misc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

import java.lang.reflect.Field;

import ru.beldavo.rtuprototype.call.misc.QualityHandler;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.CustomAudioManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Wraps one LinphoneCall: caches its state and remote details from update(), tracks hold and
 * speaker choice, and keeps a video quality level between MIN_QUALITY_LEVEL and MAX_QUALITY_LEVEL.
 */
public class RtuClientCall {

	private LinphoneCall mCall;
	private State mState;
	private final SoftphoneManager mSoftphoneManager;
	private String mRemoteNumber;
	private Handler mHandler;
	private boolean mIsTracked;
	private String mRemoteDisplayName;
    private boolean mNotPaused;
    private boolean mIsVideoAvailable;
    private boolean mIsVideoOnLocalSide;
    private boolean mIsVideoOnRemoteSide;
    private boolean mWithVideo;
    private Pending mPendingCall;
    private boolean mAutoSpeakerPerformed;
    private int mCurrentQuality;
    private long mLastCallUpdateTime;
    private static final int MAX_QUALITY_LEVEL = 3;
    private static final int MIN_QUALITY_LEVEL = 0;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private WakeLock mWakeLock;

    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public RtuClientCall(SoftphoneManager softphoneManager){
        this.mSoftphoneManager = softphoneManager;
        mHandler = mSoftphoneManager.getHandler();

        mIsTracked = true;
        mNotPaused = true;
        mWithVideo = false;
        mAutoSpeakerPerformed = false;
        mCurrentQuality = MIN_QUALITY_LEVEL;
        mLastCallUpdateTime = 0;
    }

	public void update(LinphoneCall call, State callState) {
		mCall = call;
		mState = callState;

		// Resets quality to the minimum and pushes it to the connection config, so the next call
		// starts at the lowest level. Any wake lock taken for an outgoing call is dropped here.
		if (mState == State.CallEnd || mState == State.CallReleased || mState == State.Error) {
			mNotPaused = true;
			mAutoSpeakerPerformed = false;
            mCurrentQuality = MIN_QUALITY_LEVEL;
            mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
            mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);

            releaseWakeLock();
		} else if (mState == State.Paused || mState == State.PausedByRemote) {
			mNotPaused = false;
		} else if (mState == State.Resuming || mState == State.StreamsRunning) {
			mNotPaused = true;
            // Speaker is chosen once per call, when an incoming call starts streaming
            if (!mAutoSpeakerPerformed && mState == State.StreamsRunning) {
                if (mCall.getDirection() == CallDirection.Incoming) {
                    mAutoSpeakerPerformed = true;
                    // The speaker is turned on only for video calls with no wired headset plugged
                    // in. Outgoing calls never set mAutoSpeakerPerformed, so this block is skipped
                    // for them.
                    if (mWithVideo && !mSoftphoneManager.getCallManager().getAudioManager().isWiredHeadsetOn()) {
                        enableSpeaker(true);
                    } else {
                        enableSpeaker(false);
                    }
                }
            }
		} else if(mState == State.OutgoingInit){
           initWakeLock();
        } else if(mState == State.CallUpdating || mState == State.CallUpdatedByRemote){
            // Re-applies the current level to the renegotiated call. The timestamp throttles full
            // updates in updateCall(true).
            mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
            mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);
            mLastCallUpdateTime = System.currentTimeMillis();
        }

        // Remote details and video flags are refreshed on every update that carries a call. With a
        // null call, the previous values are kept.
        if (mCall != null) {
            mRemoteNumber = call.getRemoteAddress().getClearUserName();
            mRemoteDisplayName = call.getRemoteAddress().getDisplayName();
            mIsVideoAvailable = mSoftphoneManager.videoAvailable();
            mIsVideoOnLocalSide = call.getCurrentParamsCopy().getVideoEnabled();
            mIsVideoOnRemoteSide = call.getRemoteParams().getVideoEnabled();
        }
	}


    public LinphoneCall getLinphoneCall() {
        return mCall;
    }
	
	public State getState(){
		return mState;
	}
	
	public String getRemoteNumber() {
		return mRemoteNumber;
	}

	public boolean isVideo() {
        // Video counts only when both sides have it enabled and the device reports video as
        // available.
        return isVideoOnLocalSide() && isVideoOnRemoteSide() && mIsVideoAvailable;
	}

    public boolean isVideoOnLocalSide() {
        return  mIsVideoOnLocalSide;
    }

    public boolean isVideoOnRemoteSide() {
        return  mIsVideoOnRemoteSide;
    }

	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}
	
	public void sendDtmf(char dtmf) {
		mSoftphoneManager.getLinphoneConnection().sendDtmf(String.valueOf(dtmf));
	}

    public boolean isVideoStreamEnabled() {
        // Needs a call supplied by update(), since mCall is dereferenced directly.
        return mCall.cameraEnabled();
    }

    public void enableVideoStream(boolean enable) {
        mCall.enableCamera(enable);
    }
	
	public boolean isMicEnabled() {
		return !mSoftphoneManager.getLC().isMicMuted();
	}
	
	public void muteMic(boolean mute) {
		mSoftphoneManager.getLC().muteMic(mute);
	}
	
	public boolean isSpeakerDisabled() {
        CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
        return !audioManager.isSpeakerphoneOn();
	}
	
	public void enableSpeaker(boolean enable) {
        CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
        audioManager.setSpeakerphoneOn(enable);
	}
	
	/**
	 * True means the call is not on hold. It starts true and is cleared only by pauseCall() or a
	 * Paused/PausedByRemote state.
	 */
	public boolean isNotPaused() {
		return mNotPaused;
	}
	
	public void pauseCall() {
		mSoftphoneManager.getLC().pauseCall(mCall);
		// The flag is set at once, without waiting for the Paused state to arrive in update().
		mNotPaused = false;
	}
	
	public void resumeCall() {
		mSoftphoneManager.getLC().resumeCall(mCall);
		mNotPaused = true;
	}

    /**
     * The speaker is set right away, but the accept itself runs later on the manager's handler.
     */
    public void acceptAudio() {
        mWithVideo = false;
        enableSpeaker(false);
        mHandler.post(new Runnable() {
            public void run() {
                mSoftphoneManager.getCallManager().acceptCall(false);
            }
        });
    }

    public void acceptVideo() {
        mWithVideo = true;
        enableSpeaker(true);
        mHandler.post(new Runnable() {
            public void run() {
                mSoftphoneManager.getCallManager().acceptCall(true);
            }
        });
    }

    public void declineCall() {
        mHandler.post(new Runnable() {
            public void run() {
                RtuLog.i("RtuClientCall: declineCall()");
                mSoftphoneManager.getCallManager().declineCall();
            }
        });
    }

	public void endCall() {
		mHandler.post(new Runnable() {
            public void run() {
            	mSoftphoneManager.getCallManager().endCall();
            }
          });		
	}
	
	public void pausePlayBack() {
		mSoftphoneManager.getLC().pausePlayback();
	}
	
	public void resumePlayBack() {
		mSoftphoneManager.getLC().resumePlayback();
	}    

    public void setTracked(boolean isTracked) {
    	mIsTracked = isTracked;
    }
    
    public boolean isTracked() {
    	return mIsTracked;
    }

    public void zoomVideo(float zoom, float cx, float cy) {
        if(mCall != null){
            mCall.zoomVideo(zoom,cx,cy);
        }
    }

    public void stopRinging() {
        mSoftphoneManager.getCallManager().stopRinging();
    }

    /**
     * Value holder whose fields are set only in the constructor.
     */
    static public class Pending{
        private String number;
        private String displayName;
        private boolean isTracked;
        private boolean withVideo;

        public Pending(String number, String displayName, boolean isTracked, boolean withVideo){
            this.number = number;
            this.displayName = displayName;
            this.isTracked = isTracked;
            this.withVideo = withVideo;
        }

        public String getNumber(){
            return  this.number;
        }

        public String getDisplayName(){
            return this.displayName;
        }

        public boolean isTracked(){
            return this.isTracked;
        }

        public boolean isWithVideo(){
            return this.withVideo;
        }
    }

    public void setWithVideo(boolean withVideo) {
        mWithVideo = withVideo;
    }

    public void updateCall(){
        updateCall(true);
    }

    public void updateCallLight(){
        updateCall(false);
    }

    /**
     * fullRequested true re-sends the current params, throttled by time. False lets the core
     * rebuild params, gated by the quality level.
     */
    private  void  updateCall(boolean fullRequested){
        RtuLog.d("updateCall: fullUpdate:" + fullRequested + ", currentQuality: " + mCurrentQuality );

        if(mCall != null){
            if(fullRequested){
                RtuLog.d("mLastCallUpdateTime: " + mLastCallUpdateTime);
                RtuLog.d("System.currentTimeMillis(): " + System.currentTimeMillis());
                // A full re-INVITE is sent only if more than 25000 ms have passed since the last
                // CallUpdating or CallUpdatedByRemote. mLastCallUpdateTime starts at 0, so the
                // first full update always goes through.
                if(System.currentTimeMillis() - mLastCallUpdateTime > QualityHandler.DELAY_UPDATE_FULL){
                    mSoftphoneManager.getLC().updateCall(mCall, mCall.getCurrentParamsCopy());
                }

            }else{
                RtuLog.d("local fmtp: " + mCall.getCurrentParamsCopy().getUsedVideoCodec().getRecvFmtp());
                RtuLog.d("remote fmtp: " + mCall.getCurrentParamsCopy().getUsedVideoCodec().getSendFmtp());
                String fmtp = mCall.getCurrentParamsCopy().getUsedVideoCodec().getSendFmtp();
                int level = FmtpProfileLevel.qualityLevelForFmtp(fmtp);
                // A light update goes out only when our level is not above the level read from the
                // send fmtp. For example, current 1 with fmtp level 2 sends an update, while
                // current 3 with level 2 does not.
                if(mCurrentQuality <= level){
                    mSoftphoneManager.getLC().updateCall(mCall, null);
                }
            }
        }
    }

    public void decreaseQuality(int stepSize){
        // Lowering is allowed only while streaming. Raising (below) is also allowed during a
        // renegotiation.
        if(mCall != null && mState == State.StreamsRunning) {
            RtuLog.d("try to decreaseQuality: " + stepSize);

            if(mCurrentQuality != MIN_QUALITY_LEVEL) {
                // Clamps at the floor. For example, quality 2 with step 3 gives 0, and quality 3
                // with step 1 gives 2.
                if (mCurrentQuality - stepSize <= MIN_QUALITY_LEVEL) {
                    mCurrentQuality = MIN_QUALITY_LEVEL;
                } else {
                    mCurrentQuality -= stepSize;
                }
                updateQuality();
            }
        }
    }

    public void increaseQuality(int stepSize){
        if(mCall != null && (mState == State.StreamsRunning || mState == State.CallUpdating
                                || mState == State.CallUpdatedByRemote)) {
            RtuLog.d("try to increaseQuality: " + stepSize);

            if(mCurrentQuality != MAX_QUALITY_LEVEL) {
                // Clamps at the ceiling. For example, quality 1 with step 5 gives 3.
                if (mCurrentQuality + stepSize >= MAX_QUALITY_LEVEL) {
                    mCurrentQuality = MAX_QUALITY_LEVEL;
                } else {
                    mCurrentQuality += stepSize;
                }
                updateQuality();
            }
        }
    }

    /**
     * Config and fmtp level are refreshed before the light update, so the renegotiation carries
     * the new level.
     */
    private void updateQuality(){
        mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
        mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);

        updateCall(false);
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            // Cleared so a later initWakeLock() can create a fresh lock.
            mWakeLock = null;
        }
    }

    /**
     * Created at most once per call, on OutgoingInit. It is held with no timeout until
     * releaseWakeLock() runs on end, release or error.
     */
    private void initWakeLock() {
        if (mWakeLock == null && !Utils.isHtcOneS()) {
            PowerManager powerManager = (PowerManager) mSoftphoneManager.getContext().getSystemService(Context.POWER_SERVICE);
            int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            try {
                // If the reflective lookup fails for any reason, the value read above is kept.
                Field levelField = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLockLevel = levelField.getInt(null);
            } catch (Throwable ignored) {
            }
            mWakeLock = powerManager.newWakeLock(wakeLockLevel, "DoNotDimScreen");
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLockPreLollipop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        mSensorManager = null;
    }

    private void initWakeLockPreLollipop() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mSoftphoneManager.getContext().getSystemService(Context.SENSOR_SERVICE);
        }

        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setPendingCall(Pending pendingCall){
        this.mPendingCall = pendingCall;
    }

    public void clearPendingCall(){
        this.mPendingCall = null;
    }

    public Pending getPendingCall(){
        return  this.mPendingCall;
    }

}
