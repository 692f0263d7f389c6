// Stand-in for the Linphone Java API (org.linphone.core, app fork): a plain in-process SIP core with
// no network. Every state change is queued and reaches the listener from iterate(), one per call.
// - invite: OutgoingInit, OutgoingProgress, then OutgoingRinging RING_DELAY ms later (the remote
//   party's 180 takes a round trip); the remote side answers after
//   setRemoteAnswerDelay ms (default 1000; negative = never) or on simulateRemoteAnswer: Connected,
//   StreamsRunning.
// - simulateIncomingCall: IncomingReceived; acceptCallWithParams: Connected, StreamsRunning.
// - terminate/decline/simulateRemoteHangup: CallEnd (the call leaves getCalls() and its log goes to
//   getCallLogs()), then CallReleased. pause: Pausing, Paused; resume: Resuming, StreamsRunning;
//   update: CallUpdating, StreamsRunning.
// - a proxy config registers: RegistrationProgress, then RegistrationOk when its identity has a user
//   part and the network is reachable, RegistrationFailed otherwise.
package org.linphone.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallReason;
import org.linphone.core.LinphoneCallLog.CallStatus;

public class LinphoneCore {
    public enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown }
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }
    public enum MediaEncryption { None, SRTP, ZRTP }

    public static class Transports {
        public int udp, tcp, tls;

        public Transports(int udp, int tcp, int tls) {
            this.udp = udp;
            this.tcp = tcp;
            this.tls = tls;
        }
    }

    /** A queued change: a call state, a registration state or a global state. */
    private static class Event {
        LinphoneCall call;
        State state;
        LinphoneProxyConfig cfg;
        RegistrationState reg;
        GlobalState global;
        String message;
    }

    private final LinphoneCoreListener mListener;
    private final ArrayDeque<Event> mEvents = new ArrayDeque<>();
    private final List<LinphoneCall> mCalls = new ArrayList<>();
    private final List<LinphoneCallLog> mCallLogs = new ArrayList<>();   // newest first
    private final List<LinphoneProxyConfig> mProxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<>();
    private final PayloadType[] mAudioCodecs = {
            new PayloadType("PCMU", 8000, null), new PayloadType("PCMA", 8000, null),
            new PayloadType("G722", 8000, null), new PayloadType("speex", 8000, "vbr=on"),
            new PayloadType("GSM", 8000, null)};
    private final PayloadType[] mVideoCodecs = {
            new PayloadType("H264", 90000, "profile-level-id=42C00B"), new PayloadType("VP8", 90000, null)};
    private LinphoneProxyConfig mDefaultProxy;
    private GlobalState mGlobalState = GlobalState.GlobalStartup;
    private boolean mVideoCapture, mVideoDisplay, mMicMuted, mSpeaker, mPlaybackPaused;
    private boolean mEchoLimiter, mEchoCancellation = true, mNetworkReachable = true, mDestroyed;
    private int mVideoDevice, mUploadBandwidth, mDownloadBandwidth;
    private Object mVideoWindow, mPreviewWindow;
    private VideoSize mPreferredVideoSize = new VideoSize(352, 288);
    private MediaEncryption mMediaEncryption = MediaEncryption.None;
    private Transports mTransports = new Transports(5060, 0, 0);
    private long mRemoteAnswerDelay = 1000;
    private static final long RING_DELAY = 100;
    private final StringBuilder mSentDtmf = new StringBuilder();

    LinphoneCore(LinphoneCoreListener listener, Context context) {
        mListener = listener;
        Event e = new Event();
        e.global = GlobalState.GlobalOn;
        e.message = "Ready";
        mEvents.add(e);
    }

    // ---------------------------------------------------------------- event queue

    /** Delivers at most one queued change to the listener, and lets the remote side answer when due. */
    public void iterate() {
        // Unlike liblinphone, whose iterate does network and timer work and may report several
        // changes in one pass, this delivers one queued change at most, so callers must keep
        // iterating to drain the queue.
        Event e;
        synchronized (this) {
            if (mDestroyed) return;
            long now = SystemClock.elapsedRealtime();
            for (LinphoneCall c : mCalls) {
                if (c.mRingAt >= 0 && now >= c.mRingAt) {
                    c.mRingAt = -1;
                    if (!c.mAnswered && !c.mEnding) queue(c, State.OutgoingRinging, "Remote ringing");
                }
                if (c.mAnswerAt >= 0 && now >= c.mAnswerAt) remoteAnswer(c, c.mParams.getVideoEnabled());
            }
            e = mEvents.poll();
            if (e == null) return;
            apply(e, now);
        }
        String tag = LinphoneCoreFactory.sDebugTag;
        if (e.call != null) {
            if (tag != null) Log.d(tag, e.call + ": " + e.message);
            mListener.callState(this, e.call, e.state, e.message);
        } else if (e.cfg != null) {
            if (tag != null) Log.d(tag, e.cfg.getIdentity() + ": " + e.reg + " " + e.message);
            mListener.registrationState(this, e.cfg, e.reg, e.message);
        } else {
            if (tag != null) Log.d(tag, "Core " + e.global);
            mListener.globalState(this, e.global, e.message);
        }
    }

    private void apply(Event e, long now) {
        if (e.call == null) {
            if (e.cfg != null) e.cfg.mState = e.reg;
            else mGlobalState = e.global;
            return;
        }
        LinphoneCall c = e.call;
        c.mState = e.state;
        if (e.state == State.Connected) {
            c.mConnectedAt = now;
        } else if (e.state == State.OutgoingProgress) {
            c.mRingAt = now + RING_DELAY;
        } else if (e.state == State.OutgoingRinging && !c.mAnswered && !c.mEnding && mRemoteAnswerDelay >= 0) {
            c.mAnswerAt = now + mRemoteAnswerDelay;
        } else if (e.state == State.CallEnd) {
            if (c.mConnectedAt >= 0) c.mLog.mDuration = (int) ((now - c.mConnectedAt) / 1000);
            mCalls.remove(c);
            mCallLogs.add(0, c.mLog);
        }
    }

    private void queue(LinphoneCall call, State state, String message) {
        Event e = new Event();
        e.call = call;
        e.state = state;
        e.message = message;
        mEvents.add(e);
    }

    private void queue(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        Event e = new Event();
        e.cfg = cfg;
        e.reg = state;
        e.message = message;
        mEvents.add(e);
    }

    public synchronized void destroy() {
        mDestroyed = true;
        mEvents.clear();
        mGlobalState = GlobalState.GlobalOff;
    }

    public GlobalState getGlobalState() { return mGlobalState; }

    // ---------------------------------------------------------------- calls

    public synchronized LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(isVideoEnabled(), firstEnabled(mVideoCodecs));
    }

    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (mDestroyed) throw new LinphoneCoreException("Core destroyed");
        LinphoneCallParams local = params.copy();
        local.setVideoEnabled(params.getVideoEnabled() && isVideoEnabled());
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, localAddress(), to, local, false);
        addCall(call);
        queue(call, State.OutgoingInit, "Starting outgoing call");
        queue(call, State.OutgoingProgress, "In progress");
        return call;
    }

    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.mDirection != CallDirection.Incoming || call.mAnswered || call.mEnding || !mCalls.contains(call))
            throw new LinphoneCoreException("No incoming call to accept");
        call.mAnswered = true;
        boolean video = params.getVideoEnabled() && isVideoEnabled() && call.mRemoteVideo;
        call.mParams.setVideoEnabled(video);
        call.mRemoteParams.setVideoEnabled(video);
        queue(call, State.Connected, "Connected");
        queue(call, State.StreamsRunning, "Streams running");
    }

    public synchronized void declineCall(LinphoneCall call, Reason reason) {
        if (call.mAnswered) end(call, CallStatus.Success, CallReason.None, "Call terminated");
        else end(call, CallStatus.Declined, CallReason.valueOf(reason.name()), "Call declined");
    }

    public synchronized void terminateCall(LinphoneCall call) {
        if (call.mAnswered) end(call, CallStatus.Success, CallReason.None, "Call terminated");
        else if (call.mDirection == CallDirection.Outgoing) end(call, CallStatus.Aborted, CallReason.None, "Call aborted");
        else end(call, CallStatus.Declined, CallReason.Declined, "Call declined");
    }

    public synchronized void terminateAllCalls() {
        for (LinphoneCall call : new ArrayList<>(mCalls)) terminateCall(call);
    }

    /** Fork: ends a call that arrived while the phone is busy on another line (GSM); an unanswered one is missed. */
    public synchronized void terminateCallOnSecondLine(LinphoneCall call) {
        if (call.mAnswered || call.mDirection == CallDirection.Outgoing) terminateCall(call);
        else end(call, CallStatus.Missed, CallReason.Busy, "Busy on another line");
    }

    private void end(LinphoneCall call, CallStatus status, CallReason reason, String message) {
        if (call.mEnding || !mCalls.contains(call)) return;
        call.mEnding = true;
        call.mAnswerAt = -1;
        call.mLog.mStatus = status;
        call.mLog.mReason = reason;
        queue(call, State.CallEnd, message);
        queue(call, State.CallReleased, "Call released");
    }

    public synchronized int pauseCall(LinphoneCall call) {
        if (!call.mAnswered || call.mEnding || call.mPaused) return -1;
        call.mPaused = true;
        queue(call, State.Pausing, "Pausing call");
        queue(call, State.Paused, "Call paused");
        return 0;
    }

    public synchronized int resumeCall(LinphoneCall call) {
        if (!call.mPaused || call.mEnding) return -1;
        call.mPaused = false;
        queue(call, State.Resuming, "Resuming call");
        queue(call, State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Renegotiates; with params, video follows them (as far as the remote side has video). */
    public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (!call.mAnswered || call.mEnding) return -1;
        if (params != null) {
            boolean video = params.getVideoEnabled() && isVideoEnabled() && call.mRemoteVideo;
            call.mParams.setVideoEnabled(video);
            call.mRemoteParams.setVideoEnabled(video);
        }
        queue(call, State.CallUpdating, "Updating call");
        queue(call, State.StreamsRunning, "Streams running");
        return 0;
    }

    public synchronized LinphoneCall[] getCalls() {
        return mCalls.toArray(new LinphoneCall[0]);
    }

    public synchronized LinphoneCall getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
    }

    public synchronized LinphoneAddress getRemoteAddress() {
        LinphoneCall call = getCurrentCall();
        return call != null ? call.getRemoteAddress() : null;
    }

    public synchronized LinphoneCallLog[] getCallLogs() {
        return mCallLogs.toArray(new LinphoneCallLog[0]);
    }

    private void addCall(LinphoneCall call) {
        mCalls.add(call);
        mSentDtmf.setLength(0);
    }

    private LinphoneAddress localAddress() {
        LinphoneAddress a = mDefaultProxy != null ? LinphoneAddress.parse(mDefaultProxy.getIdentity()) : null;
        return a != null ? a : LinphoneAddress.parse("sip:anonymous@localhost");
    }

    // ---------------------------------------------------------------- the remote party (runs and tests)

    /** The remote side calls us: "sip:..." or a bare number (taken at the local domain). */
    public synchronized LinphoneCall simulateIncomingCall(String from, boolean video) {
        LinphoneAddress remote = LinphoneAddress.parse(from.contains(":") ? from : "sip:" + from + "@" + localAddress().getDomain());
        if (remote == null) throw new IllegalArgumentException("Bad address " + from);
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, localAddress(), remote,
                new LinphoneCallParams(false, firstEnabled(mVideoCodecs)), video);
        addCall(call);
        queue(call, State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The remote side answers the current outgoing call now (with video if both sides have it). */
    public synchronized void simulateRemoteAnswer(boolean video) {
        LinphoneCall call = getCurrentCall();
        if (call != null && call.mDirection == CallDirection.Outgoing) remoteAnswer(call, video);
    }

    private void remoteAnswer(LinphoneCall call, boolean video) {
        call.mAnswerAt = -1;
        if (call.mAnswered || call.mEnding) return;
        call.mAnswered = true;
        call.mRemoteVideo = video;
        boolean negotiated = call.mParams.getVideoEnabled() && video;
        call.mParams.setVideoEnabled(negotiated);
        call.mRemoteParams.setVideoEnabled(negotiated);
        queue(call, State.Connected, "Connected");
        queue(call, State.StreamsRunning, "Streams running");
    }

    /**
     * The remote side hangs up the current call: an answered call ends with Success, an unanswered
     * incoming one is Missed, an unanswered outgoing one was Declined by the callee.
     */
    public synchronized void simulateRemoteHangup() {
        LinphoneCall call = getCurrentCall();
        if (call == null) return;
        if (call.mAnswered) end(call, CallStatus.Success, CallReason.None, "Call terminated by remote");
        else if (call.mDirection == CallDirection.Incoming) end(call, CallStatus.Missed, CallReason.NotAnswered, "Call missed");
        else end(call, CallStatus.Declined, CallReason.Declined, "Call declined by remote");
    }

    /** ms the remote side rings before answering an outgoing call; negative: it never answers. */
    public synchronized void setRemoteAnswerDelay(long ms) {
        mRemoteAnswerDelay = ms;
    }

    /** Sets the quality (0..5) that the current call reports. */
    public synchronized void simulateCallQuality(float quality) {
        LinphoneCall call = getCurrentCall();
        if (call != null) call.mQuality = quality;
    }

    /** DTMF digits sent since the last call was created. */
    public synchronized String getSentDtmf() {
        return mSentDtmf.toString();
    }

    // ---------------------------------------------------------------- registration

    public synchronized void addAuthInfo(LinphoneAuthInfo info) { mAuthInfos.add(info); }
    public synchronized void clearAuthInfos() { mAuthInfos.clear(); }
    public synchronized LinphoneAuthInfo[] getAuthInfosList() { return mAuthInfos.toArray(new LinphoneAuthInfo[0]); }

    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (mProxyConfigs.contains(cfg)) throw new LinphoneCoreException("Proxy config already added");
        cfg.mCore = this;
        mProxyConfigs.add(cfg);
        if (cfg.registerEnabled()) register(cfg);
    }

    public synchronized void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (!mProxyConfigs.remove(cfg)) return;
        if (cfg.isRegistered()) queue(cfg, RegistrationState.RegistrationCleared, "Unregistered");
        cfg.mCore = null;
        if (mDefaultProxy == cfg) mDefaultProxy = null;
    }

    public synchronized void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : new ArrayList<>(mProxyConfigs)) removeProxyConfig(cfg);
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) { mDefaultProxy = cfg; }
    public synchronized LinphoneProxyConfig getDefaultProxyConfig() { return mDefaultProxy; }
    public synchronized LinphoneProxyConfig[] getProxyConfigList() { return mProxyConfigs.toArray(new LinphoneProxyConfig[0]); }

    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig cfg : mProxyConfigs) if (cfg.registerEnabled()) register(cfg);
    }

    synchronized void proxyConfigChanged(LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled()) register(cfg);
        else if (cfg.isRegistered()) queue(cfg, RegistrationState.RegistrationCleared, "Unregistered");
    }

    /**
     * No REGISTER request is sent and no registrar answers; the outcome depends only on the
     * reachability flag and the identity's user part.
     */
    private void register(LinphoneProxyConfig cfg) {
        queue(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        LinphoneAddress identity = LinphoneAddress.parse(cfg.getIdentity());
        if (!mNetworkReachable)
            queue(cfg, RegistrationState.RegistrationFailed, "Network unreachable");
        else if (identity == null || identity.getUserName() == null || identity.getUserName().isEmpty())
            queue(cfg, RegistrationState.RegistrationFailed, "Bad identity");
        else
            queue(cfg, RegistrationState.RegistrationOk, "Registration successful");
    }

    /** Unreachable: registrations drop to None; reachable again: they register anew. */
    public synchronized void setNetworkReachable(boolean reachable) {
        if (reachable == mNetworkReachable) return;
        mNetworkReachable = reachable;
        if (reachable) refreshRegisters();
        else for (LinphoneProxyConfig cfg : mProxyConfigs)
            if (cfg.getState() != RegistrationState.RegistrationNone) queue(cfg, RegistrationState.RegistrationNone, "Network unreachable");
    }

    public synchronized boolean isNetworkReachable() { return mNetworkReachable; }
    public synchronized void setSignalingTransportPorts(Transports transports) { mTransports = transports; }
    public synchronized Transports getSignalingTransportPorts() { return mTransports; }
    public synchronized void setMediaEncryption(MediaEncryption encryption) { mMediaEncryption = encryption; }
    public synchronized MediaEncryption getMediaEncryption() { return mMediaEncryption; }

    // ---------------------------------------------------------------- media

    public synchronized boolean isMicMuted() { return mMicMuted; }
    /**
     * The mute, speaker and playback setters only store flags, since this core opens no audio
     * device or stream.
     */
    public synchronized void muteMic(boolean muted) { mMicMuted = muted; }
    public synchronized void enableSpeaker(boolean on) { mSpeaker = on; }
    public synchronized boolean isSpeakerEnabled() { return mSpeaker; }
    /** Fork: stops/starts playing the remote audio (while a GSM call rings). */
    public synchronized void pausePlayback() { mPlaybackPaused = true; }
    public synchronized void resumePlayback() { mPlaybackPaused = false; }
    public synchronized boolean isPlaybackPaused() { return mPlaybackPaused; }

    /**
     * The digit is only recorded for getSentDtmf; liblinphone sends it on the current call.
     */
    public synchronized void sendDtmf(char digit) { mSentDtmf.append(digit); }
    /**
     * Does nothing here; in liblinphone it stops the DTMF tone being played locally.
     */
    public synchronized void stopDtmf() { }

    public synchronized void enableEchoLimiter(boolean enabled) { mEchoLimiter = enabled; }
    public synchronized boolean isEchoLimiterEnabled() { return mEchoLimiter; }
    public synchronized void enableEchoCancellation(boolean enabled) { mEchoCancellation = enabled; }
    public synchronized boolean isEchoCancellationEnabled() { return mEchoCancellation; }

    /**
     * Returns a fixed set of five audio codecs (two video codecs below), whereas liblinphone lists
     * the codecs its build supports.
     */
    public synchronized PayloadType[] getAudioCodecs() { return mAudioCodecs.clone(); }
    public synchronized PayloadType[] getVideoCodecs() { return mVideoCodecs.clone(); }

    public synchronized PayloadType findPayloadType(String mime, int rate) {
        for (PayloadType[] list : new PayloadType[][]{mAudioCodecs, mVideoCodecs})
            for (PayloadType pt : list) if (pt.getMime().equalsIgnoreCase(mime) && pt.getRate() == rate) return pt;
        return null;
    }

    public synchronized void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (findPayloadType(pt.getMime(), pt.getRate()) != pt) throw new LinphoneCoreException("Unknown payload type " + pt);
        pt.mEnabled = enable;
    }

    public synchronized boolean isPayloadTypeEnabled(PayloadType pt) { return pt.mEnabled; }

    private static PayloadType firstEnabled(PayloadType[] list) {
        for (PayloadType pt : list) if (pt.mEnabled) return pt;
        return null;
    }

    /** Video needs capture or display on and an enabled video codec. */
    public synchronized void enableVideo(boolean capture, boolean display) {
        mVideoCapture = capture;
        mVideoDisplay = display;
    }

    public synchronized boolean isVideoEnabled() {
        return (mVideoCapture || mVideoDisplay) && firstEnabled(mVideoCodecs) != null;
    }

    public synchronized int getVideoDevice() { return mVideoDevice; }
    public synchronized void setVideoDevice(int id) { mVideoDevice = id; }
    /**
     * The window and preview objects are only stored; liblinphone renders video into them, and
     * nothing is drawn here.
     */
    public synchronized void setVideoWindow(Object window) { mVideoWindow = window; }
    public synchronized Object getVideoWindow() { return mVideoWindow; }
    public synchronized void setPreviewWindow(Object window) { mPreviewWindow = window; }
    public synchronized Object getPreviewWindow() { return mPreviewWindow; }
    public synchronized void setPreferredVideoSize(VideoSize size) { mPreferredVideoSize = size; }
    public synchronized VideoSize getPreferredVideoSize() { return mPreferredVideoSize; }
    /**
     * The bandwidth limits are only stored and never applied, as no media flows through this core.
     */
    public synchronized void setUploadBandwidth(int kbps) { mUploadBandwidth = kbps; }
    public synchronized int getUploadBandwidth() { return mUploadBandwidth; }
    public synchronized void setDownloadBandwidth(int kbps) { mDownloadBandwidth = kbps; }
    public synchronized int getDownloadBandwidth() { return mDownloadBandwidth; }
}
