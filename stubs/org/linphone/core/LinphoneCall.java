// Stand-in for the Linphone Java API (org.linphone.core, app fork): one call of the in-process core.
// Its state, parameters and log entry are driven by LinphoneCore (see there).
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdated, CallReleased, CallUpdating
    }

    final CallDirection mDirection;
    final LinphoneAddress mRemote;
    final LinphoneCallParams mParams;
    final LinphoneCallParams mRemoteParams;
    final Entry mLog;
    State mState = State.Idle;
    boolean mAnswered, mEnding, mPaused;
    boolean mRemoteVideo;          // the remote side offers/accepts video
    long mConnectedAt = -1;        // elapsed ms at Connected
    long mAnswerAt = -1;           // elapsed ms when the remote side answers an outgoing call
    long mRingAt = -1;             // elapsed ms when the remote side reports ringing
    float mQuality = 4.5f;
    private boolean mCameraEnabled = true;
    private float mZoom = 1f;

    LinphoneCall(CallDirection direction, LinphoneAddress local, LinphoneAddress remote,
                 LinphoneCallParams params, boolean remoteVideo) {
        mDirection = direction;
        mRemote = remote;
        mParams = params;
        mRemoteVideo = remoteVideo;
        mRemoteParams = new LinphoneCallParams(remoteVideo, params.getUsedVideoCodec());
        boolean out = direction == CallDirection.Outgoing;
        mLog = new Entry(out ? local : remote, out ? remote : local, direction, params.getTracked());
    }

    public State getState() { return mState; }
    public LinphoneAddress getRemoteAddress() { return mRemote; }
    public CallDirection getDirection() { return mDirection; }
    public LinphoneCallLog getCallLog() { return mLog; }
    public LinphoneCallParams getCurrentParamsCopy() { return mParams.copy(); }
    public LinphoneCallParams getRemoteParams() { return mRemoteParams.copy(); }
    public boolean cameraEnabled() { return mCameraEnabled; }
    public void enableCamera(boolean enabled) { mCameraEnabled = enabled; }
    /**
     * Only the factor is stored; cx and cy are ignored, whereas liblinphone uses them as the point
     * the video zooms around.
     */
    public void zoomVideo(float factor, float cx, float cy) { mZoom = factor; }
    public float getZoomFactor() { return mZoom; }
    /** 0..5; set by LinphoneCore.simulateCallQuality. */
    public float getCurrentQuality() { return mQuality; }
    /**
     * Returns the same value as getCurrentQuality, while liblinphone averages the quality over the
     * whole call.
     */
    public float getAverageQuality() { return mQuality; }

    @Override
    public String toString() {
        return "Call[" + mDirection + " " + mRemote + " " + mState + "]";
    }

    /** The call's log entry; status and reason are set when the end is requested, duration at CallEnd. */
    static final class Entry implements LinphoneCallLog {
        private final LinphoneAddress mFrom, mTo;
        private final CallDirection mDirection;
        private final boolean mTracked;
        private final long mTimestamp = System.currentTimeMillis();
        private final String mCallId = UUID.randomUUID().toString();
        CallStatus mStatus = CallStatus.Aborted;
        CallReason mReason = CallReason.None;
        int mDuration;
        private boolean mNew = true;

        Entry(LinphoneAddress from, LinphoneAddress to, CallDirection direction, boolean tracked) {
            mFrom = from;
            mTo = to;
            mDirection = direction;
            mTracked = tracked;
        }

        @Override public LinphoneAddress getFrom() { return mFrom; }
        @Override public LinphoneAddress getTo() { return mTo; }
        @Override public CallDirection getDirection() { return mDirection; }
        @Override public CallStatus getStatus() { return mStatus; }
        @Override public boolean getTracked() { return mTracked; }
        @Override public String getStartDate() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date(mTimestamp));
        }
        @Override public long getTimestamp() { return mTimestamp; }
        @Override public int getCallDuration() { return mDuration; }
        @Override public String getCallId() { return mCallId; }
        @Override public CallReason getReason() { return mReason; }
        @Override public boolean isNewEntry() { return mNew; }
        @Override public void setIsNewEntry(boolean isNew) { mNew = isNew; }

        @Override
        public String toString() {
            return mDirection + " " + mFrom + " -> " + mTo + " " + mStatus + " " + mDuration + "s";
        }
    }
}
