/*
 * Shared base for screens of a call in progress. onAttach fetches the current call and routes
 * volume keys to the voice-call stream. Subclasses must call init from onCreateView before the
 * controls are used by the back key or events. Headset and media keys end the call, and a centred
 * long toast warns on resume when a GSM call is active.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class BaseOngoingCallFragment extends CallFragment {
    /**
     * Looked up once on attach and null when no call is current, in which case keys fall through
     * to the base class and events are dropped.
     */
    private RtuClientCall mCall;
    private Context mContext;
    private Handler mHandler;
    private ControlsComponent mControlsComponent;

    /**
     * Inflates without attaching to the container, keeps the view's context for the GSM check and
     * toast, and builds the controls from the state read in onCreate.
     */
    protected View init(LayoutInflater inflater, int layoutResource, ViewGroup container) {
        View root = inflater.inflate(layoutResource, container, false);
        mContext = root.getContext();
        mControlsComponent = new ControlsComponent(root, getState());
        return root;
    }

    protected ControlsComponent getControlsComponent() {
        // Null means init has not run, so the exception names that cause instead of leaving
        // callers to fail on a null reference.
        if (mControlsComponent == null) {
            throw new RuntimeException("Incorrect layout resource or method " +
                    "BaseOngoingCallFragment.init was not called.");
        }

        return mControlsComponent;
    }

    @Override
    public boolean onBackPressed() {
        return getControlsComponent().onBackPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mCall = SoftphoneManager.get(activity).getCallManager().getCurrentCall();

        // While this activity is shown, the hardware volume keys adjust the call volume instead of
        // the default stream.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // A single press of any of the four headset or media keys hangs up. Other keys, or any key
        // when there is no call, go to the base class, which returns false.
        if (mCall != null && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            mCall.endCall();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean handled = false;
        // Only a repeat count of exactly 2 hangs up. For example, a count of 3 with the headset
        // hook falls through and is reported as unhandled.
        if (mCall != null && repeatCount == 2) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                mCall.endCall();
                handled = true;
            } else {
                handled = super.onKeyMultiple(keyCode, repeatCount, event);
            }
        } else {
            handled = super.onKeyMultiple(keyCode, repeatCount, event);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mContext comes from init, which runs in onCreateView before onResume.
        if (Utils.isInGsmCall(mContext)) {
            showNotificationAboutGsmCall();
        }
    }

    private void showNotificationAboutGsmCall() {
        String text = getString(R.string.gsm_alert);
        // The resource text holds a literal $(APP_NAME) placeholder, which is replaced here rather
        // than through format arguments.
        text = text.replace("$(APP_NAME)", getString(R.string.app_name));

        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onNewEvent(int eventId, Intent data) {
        // The two event ids mirror each other. 1013 mutes, pauses and disables the controls, and
        // 1023 reverses each step. Each button is pressed only when the call is not already in the
        // target state. A screen not attached yet (queued while the call screen is paused) has no
        // call and no controls, so the event is dropped, as the key handlers drop keys then.
        if (this.mCall == null) {
            return;
        }
        if (eventId == 1013) {
            if (this.mCall.isMicEnabled()) {
                getControlsComponent().pressMute();
            }

            this.mCall.pausePlayBack();
            if (this.mCall.isNotPaused()) {
                getControlsComponent().pressPauseResume();

            }

            getControlsComponent().setEnabled(false);
        } else if (eventId == 1023) {
            if (!this.mCall.isMicEnabled()) {
                getControlsComponent().pressMute();
            }

            this.mCall.resumePlayBack();
            if (!this.mCall.isNotPaused()) {
                getControlsComponent().pressPauseResume();
            }

            getControlsComponent().setEnabled(true);
        }
    }

    public RtuClientCall getCurrentCall() {
        return mCall;
    }
}
