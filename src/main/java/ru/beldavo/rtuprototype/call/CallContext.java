/*
 * Turns softphone call states into call screens: handleCallState maps each LinphoneCall state to a
 * State, and initState creates a new CallFragment only when that State differs from the current
 * one. The fragment is handed to the listener with the state and last known duration as arguments.
 * The latest fragment also receives back, key and softphone events forwarded by the activity.
 * Ending states schedule the listener's finishCall 3000 ms later on a Handler, and an incoming
 * call or cancelFinishCall removes that pending finish.
 */
package ru.beldavo.rtuprototype.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.call.fragment.AudioCallFragment;
import ru.beldavo.rtuprototype.call.fragment.CallFragment;
import ru.beldavo.rtuprototype.call.fragment.EndCallFragment;
import ru.beldavo.rtuprototype.call.fragment.IncomingCallFragment;
import ru.beldavo.rtuprototype.call.fragment.LoadingFragment;
import ru.beldavo.rtuprototype.call.fragment.OutgoingVideoCallFragment;
import ru.beldavo.rtuprototype.call.fragment.VideoCallFragment;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.CallManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class CallContext {
    private final SoftphoneManager mSoftphoneManager;

    /**
     * None holds only before the first mapped call state and has no fragment. OutgoingAudio and
     * Audio share AudioCallFragment, which can tell them apart by EXTRA_STATE.
     */
    public enum State {
        None,

        OutgoingAudio,
        OutgoingVideo,
        Incoming,
        Connected,

        Audio,
        Video,

        End
    }
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";

    private final CallContextListener mListener;
    /**
     * The most recently created fragment, which may still wait in the activity's queue rather than
     * be on screen; null until the first state change.
     */
    private CallFragment mCurrentFragment;

    private State mCurrentState;

    /**
     * Last duration received, passed to every new fragment so a screen created mid-call starts
     * from the elapsed value.
     */
    private int mDuration;

    /**
     * Posted 3000 ms after the call ends and cancelled when a new incoming call arrives or the
     * activity replaces this context.
     */
    private Runnable mFinishCall = new Runnable() {
        @Override
        public void run() {
            mListener.finishCall();
        }
    };

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * context.
     */
    private Handler mHandler;
    /**
     * Read only for OutgoingInit and OutgoingProgress; stays false unless setOutgoingWithVideoFlag
     * sets it.
     */
    private boolean mOutgoingWithVideo;
    private final Context mContext;

    public CallContext(Context context, CallContextListener listener) {
        // Keep the application context so the activity is not leaked.
        mContext = context.getApplicationContext();
        mSoftphoneManager = SoftphoneManager.get(context);
        mCurrentState = State.None;
        if (listener == null) {
            throw new RuntimeException("listener for CallContext is null!");
        }
        mListener = listener;
        mCurrentFragment = null;
        mDuration = 0;
        mHandler = new Handler();
        mOutgoingWithVideo = false;
    }

    public void setOutgoingWithVideoFlag(boolean withVideo) {
        mOutgoingWithVideo = withVideo;
    }

    /**
     * Removes every posted copy of the delayed finish, not only the latest.
     */
    public void cancelFinishCall() {
        mHandler.removeCallbacks(mFinishCall);
    }

    /**
     * False when no fragment exists yet, so the activity falls back to its own Back handling.
     */
    public boolean onBackPressed() {
        return mCurrentFragment != null && mCurrentFragment.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mCurrentFragment != null && mCurrentFragment.onKeyDown(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return (mCurrentFragment != null && mCurrentFragment.onKeyMultiple(keyCode, repeatCount, event));
    }

    /**
     * The duration is stored even without a fragment, so the next fragment gets it in its
     * arguments; a missing extra gives 0.
     */
    public void onNewEvent(int eventId, Intent eventData) {
        // 1027 - call duration update event
        if (eventId == 1027) {
            mDuration = eventData.getIntExtra(CallManager.UPDATE_CALL_DURATION_EXTRA, 0);
            if (mCurrentFragment != null) {
                mCurrentFragment.onUpdateDuration(mDuration);
            }
        }
        else if (mCurrentFragment != null) {
            mCurrentFragment.onNewEvent(eventId, eventData);
        }
    }

    public void handleCallState(RtuClientCall call) {
        State toState = null;
        LinphoneCall.State state = call.getState();

        RtuLog.d("dbgcalls","handle call state: "+state.toString());

        // Both outgoing states map to one State, so the second is ignored by initState and the
        // outgoing screen is not rebuilt.
        if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
            if (mOutgoingWithVideo) {
                toState = State.OutgoingVideo;
            }
            else {
                toState = State.OutgoingAudio;
            }
        }
        else if (state == LinphoneCall.State.IncomingReceived) {
            // An incoming call within 3000 ms of an ended call must not have its screen sent to
            // the background.
            mHandler.removeCallbacks(mFinishCall);
            toState = State.Incoming;
        }
        else if (state == LinphoneCall.State.Connected) {
            // Connected shows the loading screen until StreamsRunning selects audio or video.
            toState = State.Connected;
        }
        else if (state == LinphoneCall.State.StreamsRunning) {
            // A later StreamsRunning with a different video flag maps to the other State and
            // replaces the screen.
            if (call.isVideo()) {
                toState = State.Video;
            } else {
                toState = State.Audio;
            }
        }
        else if(state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
            toState = State.End;
            // Each ending state posts its own delayed finish, so CallEnd followed by CallReleased
            // posts two, while the End screen is created once.
            mHandler.postDelayed(mFinishCall, 3000);
        }

        // Other call states don't change the screen.
        if (toState != null) {
            initState(toState);
        }
    }

    private void initState(State toState) {
        // Repeated states are ignored, so a fragment is created only on an actual change.
        if (toState != mCurrentState) {
            RtuLog.i("CallContext:initState: " + toState);
            mCurrentState = toState;
            mCurrentFragment = getFragmentForState(toState);
            // Set required values for new fragment - state and duration.
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putSerializable(CallContext.EXTRA_STATE, mCurrentState);
            fragmentArgs.putSerializable(CallContext.EXTRA_DURATION, mDuration);
            mCurrentFragment.setArguments(fragmentArgs);
            // And add new fragment to CallActivity.
            mListener.onNewFragment(mCurrentFragment);
        }
    }

    /**
     * Throws for None, which handleCallState never passes.
     */
    private CallFragment getFragmentForState(State state) {
        CallFragment fragment;
        if (state == State.OutgoingAudio || state == State.Audio) {
            fragment = new AudioCallFragment();
        }
        else if (state == State.Connected) {
            fragment = new LoadingFragment();
        }
        else if (state == State.Incoming) {
            fragment = new IncomingCallFragment();
        }
        else if (state == State.End) {
            fragment = new EndCallFragment();
        }
        else if (state == State.Video) {
            fragment = new VideoCallFragment();
        }
        else if (state == State.OutgoingVideo) {
            fragment = new OutgoingVideoCallFragment();
        }
        else {
            throw new RuntimeException("Unsupported state - " + state);
        }
        return fragment;
    }
}
