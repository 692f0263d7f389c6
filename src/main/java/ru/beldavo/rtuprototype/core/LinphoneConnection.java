/*
 * Creates, configures and tears down the Linphone core and serves as its listener. start builds
 * the core, applies the stored codec, echo limiter, video and logging settings, then begins slow
 * iteration; register replaces the single SIP account; destroy stops iteration and releases the
 * core, after which getLC returns null. The iteration speed is state kept in mIterating and
 * mFastIterator: an incoming-call push switches to fast iteration, and a registration result goes
 * back to slow iteration, or stops it when push messages can wake the app. Call end and error
 * states are logged once per call before the state is passed on.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoSize;

import ru.beldavo.rtuprototype.LcIterator;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.misc.DtmfProcessor;
import ru.beldavo.rtuprototype.core.misc.FmtpProfileLevel;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.SettingsContainer;

/**
 * Owns the Linphone core and listens to it: call states go to the CallManager, finished calls to
 * the call log, registration results to the SoftphoneManager. The core is iterated by LcIterator
 * on the main thread, so every callback arrives there.
 */
public class LinphoneConnection implements LinphoneCoreListener {

    /** Video size and bandwidth (kbit/s) per quality level 0..3, within the H.264 level limits. */
    private static final VideoSize[] VIDEO_SIZES = {new VideoSize(176, 144), new VideoSize(320, 240),
            new VideoSize(352, 288), new VideoSize(352, 288)};
    /**
     * Indexed like VIDEO_SIZES; the two arrays must keep the same length, since refreshVideoConfig
     * clamps against VIDEO_SIZES only.
     */
    private static final int[] VIDEO_BANDWIDTHS = {192, 384, 768, 2000};

    private final Context mContext;
    private final SoftphoneManager mSoftphoneManager;
    private final LcIterator mIterator;
    private LinphoneCore mLc;
    private DtmfProcessor mDtmfProcessor;
    /**
     * Remembers the last call already logged as finished, so a call reported as ended twice, by
     * Error and by CallEnd, is logged once.
     */
    private LinphoneCall mLastEndedCall;
    /**
     * Set only at the end of start and cleared first in destroy, so isLinphoneStarted is false
     * while the core is being built or torn down.
     */
    private boolean mStarted;
    /**
     * True while the iterator handler runs at either speed; register reads it to restart slow
     * iteration after push mode has stopped it.
     */
    private boolean mIterating;
    private boolean mFastIterator;

    public LinphoneConnection(Context context) {
        mContext = context;
        // The application must already hold its SoftphoneManager, since get() reads it from the
        // application context.
        mSoftphoneManager = SoftphoneManager.get(context);
        mIterator = new LcIterator(context);
    }

    /**
     * Creates the core with the stored codec and echo limiter settings and starts the slow
     * iteration.
     */
    void start() {
        mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, mContext);
        SettingsContainer settings = mSoftphoneManager.getSettings();
        for (PayloadType payload : mLc.getAudioCodecs()) {
            try {
                // Each audio codec is switched on or off from settings; a failure on one codec is
                // logged and the loop goes on with the rest.
                mLc.enablePayloadType(payload, settings.isEnableCodec(payload));
            } catch (LinphoneCoreException e) {
                RtuLog.e("LinphoneConnection: can't set codec " + payload.getMime(), e);
            }
        }
        mLc.enableEchoLimiter(settings.getEchoLimiterEnabled());
        // Level 0, the smallest setting (176x144 at 192 kbit/s), applies until a quality level is
        // chosen.
        refreshVideoConfig(0);
        refreshVideoFmtpLevel(0);
        if (settings.getEnableDiagnostic()) {
            startLogging();
        }
        // DtmfProcessor keeps the core it finds at construction.
        mDtmfProcessor = new DtmfProcessor(mContext);
        mStarted = true;
        // With false the slow handler starts, so the core can process the first registration.
        stopIterator(false);
    }

    void destroy() {
        // Cleared before the core is destroyed, so callers that check isLinphoneStarted stop using
        // the connection first.
        mStarted = false;
        mIterator.stopHandler();
        mIterating = false;
        mFastIterator = false;
        if (mLc != null) {
            mLc.destroy();
            // With mLc null, every method that checks it does nothing after destroy.
            mLc = null;
        }
        mDtmfProcessor = null;
    }

    LinphoneCore getLC() {
        return mLc;
    }

    public boolean isLinphoneStarted() {
        return mStarted;
    }

    /**
     * Replaces the SIP account: identity sip:sipId@server, registrar server:port, authentication
     * with the terminal's login.
     */
    void register(String sipId, String authName, String password, String server, String port) {
        if (mLc == null) {
            return;
        }
        RtuLog.i("LinphoneConnection: register " + sipId + " (" + authName + ") at " + server + ":" + port);
        LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
        // Old proxy and auth entries are removed first, so the core holds only this one account.
        mLc.clearProxyConfigs();
        mLc.clearAuthInfos();
        mLc.addAuthInfo(factory.createAuthInfo(authName, password, null));
        try {
            LinphoneProxyConfig cfg = factory.createProxyConfig("sip:" + sipId + "@" + server,
                    "sip:" + server + ":" + port, null, true);
            // The expiry comes from the registration timeout setting.
            cfg.setExpires(mSoftphoneManager.getSettings().getRegistrationTimeout());
            mLc.addProxyConfig(cfg);
            mLc.setDefaultProxyConfig(cfg);
        } catch (LinphoneCoreException e) {
            RtuLog.e("LinphoneConnection: can't create proxy config", e);
            // A failure here is reported as a failed SIP registration, which lets SoftphoneManager
            // try the account's next listener.
            mSoftphoneManager.onSipRegistrationState(false);
            return;
        }
        // If push mode has stopped iteration, slow iteration restarts so that the registration can
        // be sent and its answer processed.
        if (!mIterating) {
            stopIterator(false);
        }
    }

    void setNetworkReachable(boolean reachable) {
        if (mLc != null) {
            mLc.setNetworkReachable(reachable);
        }
    }

    public void startLogging() {
        LinphoneCoreFactory.instance().setDebugMode(true, "Linphone");
    }

    public void stopLogging() {
        LinphoneCoreFactory.instance().setDebugMode(false, null);
    }

    public void enableVideo(boolean enabled) {
        if (mLc != null) {
            mLc.enableVideo(enabled, enabled);
        }
    }

    /**
     * With mFastIterator set, registrationState leaves the speed alone until stopIterator clears
     * the flag.
     */
    public void startFastIterator() {
        mFastIterator = true;
        mIterating = true;
        mIterator.startHandler(true);
    }

    /**
     * With push messages the core sleeps until the next push; without them it keeps iterating
     * slowly to receive calls.
     */
    public void stopIterator(boolean isGcmAvailable) {
        mFastIterator = false;
        // Without push the handler keeps running, so mIterating stays true; with push both flags
        // end false.
        mIterating = !isGcmAvailable;
        if (isGcmAvailable) {
            mIterator.stopHandler();
        } else {
            mIterator.startHandler(false);
        }
    }

    public void refreshVideoConfig(int level) {
        if (mLc != null) {
            // Levels outside 0..3 are clamped: -1 gives level 0, and 7 gives level 3, 352x288 at
            // 2000 kbit/s.
            int i = Math.max(0, Math.min(level, VIDEO_SIZES.length - 1));
            mLc.setPreferredVideoSize(VIDEO_SIZES[i]);
            mLc.setUploadBandwidth(VIDEO_BANDWIDTHS[i]);
            mLc.setDownloadBandwidth(VIDEO_BANDWIDTHS[i]);
        }
    }

    public void refreshVideoFmtpLevel(int level) {
        // Looks up H.264 at the 90000 Hz clock rate; with no core or no such codec nothing
        // changes.
        PayloadType h264 = mLc == null ? null : mLc.findPayloadType("H264", 90000);
        if (h264 != null) {
            h264.setRecvFmtp(FmtpProfileLevel.profileLevelForQualityLevel(level));
        }
    }

    public void sendDtmf(String codes) {
        if (mDtmfProcessor != null) {
            mDtmfProcessor.sendDtmf(codes);
        }
    }

    // LinphoneCoreListener

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        RtuLog.i("LinphoneConnection: call state " + state + " (" + message + ")");
        // The log is complete once the call has ended; it is stored before the state is handled,
        // so the missed calls notification started for this state already counts it.
        if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) && call != mLastEndedCall) {
            mLastEndedCall = call;
            onCallFinished(call.getCallLog());
        }
        // Every state, end states included, is forwarded after the log is stored.
        mSoftphoneManager.getCallManager().newCallState(lc, call, state);
    }

    private void onCallFinished(LinphoneCallLog log) {
        CallManager callManager = mSoftphoneManager.getCallManager();
        callManager.onNewCall(log);
        // A missed call is also added to the missed list, after onNewCall has recorded it.
        if (Utils.isMissed(log)) {
            callManager.addMissedCall(log);
        }
        // Tracked logs are also passed to AndroidContactOperations.insertPlaceholderCall with the
        // app's content resolver.
        if (log.getTracked()) {
            AndroidContactOperations.insertPlaceholderCall(mContext.getContentResolver(), log);
        }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
                                  String message) {
        RtuLog.i("LinphoneConnection: registration " + state + " (" + message + ")");
        // Results of a replaced account are ignored.
        if (cfg != lc.getDefaultProxyConfig()) {
            return;
        }
        // Progress and cleared states are ignored; only the two final results reach
        // SoftphoneManager.
        if (state == LinphoneCore.RegistrationState.RegistrationOk
                || state == LinphoneCore.RegistrationState.RegistrationFailed) {
            // Iteration slows or stops only when no call is active and no incoming-call push asked
            // for fast iteration; otherwise the current speed is kept so that the call or the
            // awaited INVITE keeps being processed.
            if (!mFastIterator && lc.getCalls().length == 0) {
                stopIterator(mSoftphoneManager.isGcmAvailable());
            }
            mSoftphoneManager.onSipRegistrationState(state == LinphoneCore.RegistrationState.RegistrationOk);
        }
    }
}
