/*
 * Full-screen call screen that shows over the lock screen and displays one fragment at a time for
 * the current call. Outgoing calls are staged as a pending call on the softphone's current call
 * before the activity starts. processIntent then either places that call or asks a fresh
 * CallContext to build a screen from the current call state. CallContext hands fragments to
 * onNewFragment, which queues them and commits them only while the activity is resumed, so
 * fragments produced in onCreate or during a pause appear at the next onResume. finish and
 * finishCall move the task to the background instead of ending the activity, while forceFinish
 * calls the platform finish.
 */
package ru.beldavo.rtuprototype.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.call.fragment.IncomingCallFragment;
import ru.beldavo.rtuprototype.call.fragment.LoadingFragment;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.CustomAudioManager;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class CallActivity extends SherlockFragmentActivity implements SoftphoneEventListener, CallContextListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String EXTRA_MODE = "EXTRA_MODE";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
    private static final String EXTRA_IS_TRACKED = "EXTRA_IS_TRACKED";
    private static final String EXTRA_WITH_VIDEO = "EXTRA_WITH_VIDEO";

    private static final int MODE_INCOMING = 1001;
    private static final int MODE_OUTGOING = 1002;

    /**
     * Fragments waiting to be committed, in arrival order; filled by onNewFragment and drained by
     * processPendingFragments.
     */
    private final BlockingQueue<SherlockFragment> mPendingFragments = new LinkedBlockingQueue<>();

    /**
     * Set true in onCreate so the first fragment waits in the queue until onResume, when fragment
     * transactions can be committed.
     */
    private volatile boolean mIsActivityPaused;

    private SoftphoneManager mSoftphoneManager;
    private CallContext mCallContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same bits are passed as flags and mask, so only these three window flags change:
        // turn the screen on, dismiss the keyguard and show above the lock screen, letting a call
        // screen appear on a locked device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                     WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                , WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.call_activity);

        getSupportActionBar().hide();

        mIsActivityPaused = true;

        mSoftphoneManager = SoftphoneManager.get(this);
        // Paired with the unsubscribe in onDestroy; events arrive in onNewEvent.
        mSoftphoneManager.getEventManager().subscribe(this);

        processIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent in step with the latest launch, since a running activity receives later
        // launches here instead of being recreated.
        setIntent(intent);
        processIntent();
    }

    private void processIntent() {

        // A fresh context starts in State.None, so the current call state always produces a new
        // fragment, even if it matches the previous screen. The old context's pending finish goes.
        if (mCallContext != null) {
            mCallContext.cancelFinishCall();
        }
        mCallContext = new CallContext(this, this);

        // Focus for the voice-call stream is requested on every processed intent and abandoned in
        // onDestroy.
        mSoftphoneManager.getCallManager().getAudioManager().requestAudioFocus(this,
                                                                               AudioManager.STREAM_VOICE_CALL,
                                                                               AudioManager.AUDIOFOCUS_GAIN);
        // A pending call exists when startOutgoingCall staged one; otherwise the screen comes from
        // the state the current call already has, and with no state there is nothing to show, so
        // the task goes to the background.
        RtuClientCall.Pending pendingCall = mSoftphoneManager.getCallManager().getCurrentCall().getPendingCall();
        if (pendingCall != null) {
            // Show loading fragment for outgoing call.
            onNewFragment(new LoadingFragment());
            // The loading fragment is queued before the call is placed, so it comes ahead of any
            // fragment that the new call's state events produce.
            handleOutgoing(pendingCall);
        }
        else if(mSoftphoneManager != null && mSoftphoneManager.getCallManager() != null && mSoftphoneManager.getCallManager().getCurrentCall().getState() != null) {
            mCallContext.handleCallState(mSoftphoneManager.getCallManager().getCurrentCall());
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityPaused = false;
        processPendingFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
    }

    /**
     * Passes the staged call details to CallManager.call; the video flag is stored on the context
     * first because handleCallState reads it to choose OutgoingVideo over OutgoingAudio when the
     * outgoing states arrive.
     */
    private void handleOutgoing(RtuClientCall.Pending pendingCall) {
        String number = pendingCall.getNumber();
        String displayName = pendingCall.getDisplayName();
        boolean isTracked = pendingCall.isTracked();
        boolean withVideo = pendingCall.isWithVideo();
        // The fresh context starts with the flag false, so it only needs setting for video calls.
        if (withVideo) {
            mCallContext.setOutgoingWithVideoFlag(withVideo);
        }

        mSoftphoneManager.getCallManager().call(number, displayName, isTracked, withVideo);

    }

    @Override
    public void onDestroy() {
        // Unsubscribing first stops events from reaching the context while the activity is being
        // destroyed.
        mSoftphoneManager.getEventManager().unsubscribe(this);

        CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
        audioManager.abandonAudioFocus(this);

        super.onDestroy();
    }

    /**
     * Starts CallActivity for <i>outgoing call</i>.
     * @param context - context
     * @param number - call number
     * @param displayName - contact's display name
     * @param isTracked - tracked flag of the call
     * @param withVideo - true if video call, false if audio
     */
    public static void startOutgoingCall(Context context, String number, String displayName, boolean isTracked, boolean withVideo) {
        Intent intent = new Intent(context, CallActivity.class);
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The call details travel through the current call's pending slot, not the intent, so
        // processIntent finds them both on creation and in onNewIntent.
        SoftphoneManager.get(context).getCallManager().getCurrentCall()
                .setPendingCall(new RtuClientCall.Pending(number, displayName, isTracked, withVideo));
        context.startActivity(intent);
    }

    /**
     * Starts CallActivity for incoming call.
     * @param context - context
     */
    public static void incomingCall(Context context) {
        // No call data is attached; processIntent reads the incoming call's state from the current
        // call.
        Intent intent = new Intent(context, CallActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * @param eventId - event id
     * @param eventData - optional data
     */
    @Override
    public void onNewEvent(int eventId, Intent eventData) {
        // 1004 - new call state event
        if (eventId == 1004) {
            RtuLog.i("RECEIVE_EVENT","CallActivity <- EVENT_NEW_CALL_STATE");
            // The state is read again from the current call and mapped by the context, which
            // ignores it if the screen already matches.
            RtuClientCall call = mSoftphoneManager.getCallManager().getCurrentCall();
            mCallContext.handleCallState(call);
        } else {
            // All other events go to the context, which keeps duration updates for itself and
            // forwards the rest to the current fragment.
            mCallContext.onNewEvent(eventId, eventData);
        }
    }

    /**
     * Commits queued fragments one at a time, each transaction removing the fragment before it
     * from the container.
     */
    private void processPendingFragments() {
        FragmentManager manager = getSupportFragmentManager();
        // A fragment committed earlier in this loop turn is not in the container yet.
        manager.executePendingTransactions();
        Fragment last = manager.findFragmentById(R.id.fragment_container);
        SherlockFragment fragment;
        while ((fragment = mPendingFragments.poll()) != null) {
            RtuLog.i("CallActivity::processPendingFragments(): " + fragment.getClass().getName());
            FragmentTransaction ft = manager.beginTransaction();
            if (last != null) {
                ft.remove(last);
            }
            // Loading and incoming screens appear without the fade; all others fade in while the
            // removed fragment fades out.
            if (!(fragment instanceof LoadingFragment || fragment instanceof IncomingCallFragment)) {
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            ft.add(R.id.fragment_container, fragment);
            // Tracked here because a commit runs later, so findFragmentById would still return the
            // old fragment. With Loading then Audio queued over an Incoming screen, the first
            // transaction removes Incoming and adds Loading, and the second removes Loading and
            // adds Audio.
            last = fragment;
            // A commit after the activity state is saved throws IllegalStateException; it is
            // logged and the loop moves on to the next queued fragment.
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                RtuLog.e("CallActivity::onNewFragment(): transaction failed", e);
            }
        }
    }

    @Override
    public void onNewFragment(SherlockFragment newFragment) {
        // Queued even while resumed, so draining keeps arrival order with anything still waiting.
        mPendingFragments.add(newFragment);
        if (mIsActivityPaused) {
            RtuLog.i("CallActivity::onNewFragment(): Activity is in paused state. Added to the queue.");
        } else {
            RtuLog.i("CallActivity::onNewFragment: " + newFragment.getClass().getName());
            processPendingFragments();
        }
    }

    @Override
    public void finishCall() {
        // Called by CallContext when the delayed end-of-call finish runs; this only backgrounds
        // the task.
        finish();
    }

    /**
     * Passing true moves the task even when this activity is not the root of its task.
     */
    @Override
    public void finish() {
        // Keep the activity alive; move the task to the background instead.
        moveTaskToBack(true);
    }

    /**
     * Ends the activity through the platform finish, bypassing the override above.
     */
    public void forceFinish() {
        super.finish();
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; audio is not paused or ducked here.
        RtuLog.d(String.format("dbg: onAudioFocusChange(%d), listener=%s", focusChange, this.toString()));
    }

    @Override
    public void onBackPressed() {
        // When the current fragment does not consume Back, the phone screen is brought forward
        // instead of closing the call screen.
        if (!mCallContext.onBackPressed()) {
            startActivity(new Intent(this, PhoneActivity.class)
                                  .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current fragment sees keys first; unhandled keys fall through to the default
        // handling.
        if (mCallContext.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Same order as onKeyDown, for repeated key events.
        if (mCallContext.onKeyMultiple(keyCode, repeatCount, event)) {
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }
}
