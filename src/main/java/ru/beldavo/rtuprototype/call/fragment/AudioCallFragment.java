/*
 * Shows an ongoing audio call: the base class's init inflates the layout and builds the shared
 * controls, and then this fragment adds an audio component and an info component seeded with the
 * state and duration read from the arguments. Duration ticks reach the info component through
 * onUpdateDuration, and onDestroyView releases both components.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.fragment.component.AudioComponent;
import ru.beldavo.rtuprototype.call.fragment.component.AudioInfoComponent;
import ru.beldavo.rtuprototype.common.RtuLog;

public class AudioCallFragment extends BaseOngoingCallFragment {
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = init(inflater, R.layout.call_audio_fragment, container);
        RtuLog.d("dbgcalls", "AudioCallFragment.onCreateView: state = " + getState().toString());
        mAudioComponent = new AudioComponent(root);
        mAudioInfoComponent = new AudioInfoComponent(root, getState(), getDuration());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each field is cleared before recycle runs, so a later duration update sees null and is
        // skipped by the check in onUpdateDuration.
        AudioComponent audioComponent = mAudioComponent;
        mAudioComponent = null;
        audioComponent.recycle();

        AudioInfoComponent audioInfoComponent = mAudioInfoComponent;
        mAudioInfoComponent = null;
        audioInfoComponent.recycle();
    }

    @Override
    public void onUpdateDuration(int duration) {
        // The base class stores the tick, so getDuration returns it if the view is created again.
        super.onUpdateDuration(duration);

        if (mAudioInfoComponent != null) {
            mAudioInfoComponent.onUpdateDuration(duration);
        }
    }
}
