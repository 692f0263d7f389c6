/*
 * Shows a ringing incoming call with incoming, audio and info components, and turns keys into call
 * actions on the call found in onCreateView. One press of a headset or media key accepts with
 * audio, a volume key silences the ringer, and a repeat of two declines. Event 1013, logged as GSM
 * ringing, also declines. onDestroyView releases all three components.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.fragment.component.AudioComponent;
import ru.beldavo.rtuprototype.call.fragment.component.AudioInfoComponent;
import ru.beldavo.rtuprototype.call.fragment.component.IncomingComponent;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class IncomingCallFragment extends CallFragment {
    private IncomingComponent mIncomingComponent;
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;
    private RtuClientCall mCall;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.call_incoming_fragment, container, false);
        mIncomingComponent = new IncomingComponent(root);
        mAudioComponent = new AudioComponent(root);
        mAudioInfoComponent = new AudioInfoComponent(root, getState(), getDuration());

        // The call is looked up only here, so the key handlers rely on onCreateView having run.
        // Before that, mCall is null and the event handler drops the event.
        mCall = SoftphoneManager.get(root.getContext()).getCallManager().getCurrentCall();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each field is nulled before recycle, so no field keeps a released component.
        IncomingComponent incomingComponent = mIncomingComponent;
        mIncomingComponent = null;
        incomingComponent.recycle();

        AudioComponent audioComponent = mAudioComponent;
        mAudioComponent = null;
        audioComponent.recycle();

        AudioInfoComponent audioInfoComponent = mAudioInfoComponent;
        mAudioInfoComponent = null;
        audioInfoComponent.recycle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The same four keys accept on a single press here, but decline when onKeyMultiple reports
        // a repeat count of 2.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            mCall.acceptAudio();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mCall.stopRinging();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean handled = false;
        // Only a count of exactly 2 declines. For example, a headset hook with count 3 goes to the
        // base class and returns false.
        if (repeatCount == 2) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                mCall.declineCall();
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
    public void onNewEvent(int eventId, Intent data) {
        // Unlike the ongoing-call screen, only 1013 is handled here, and it declines the ringing
        // call instead of pausing it. Every other id is ignored.
        if (eventId == 1013 && mCall != null) {
            RtuLog.i("RECEIVE_EVENT", "IncomingCallFragment <- EVENT_GSM_CALL_STATE_RINGING");
            mCall.declineCall();
        }
    }
}
