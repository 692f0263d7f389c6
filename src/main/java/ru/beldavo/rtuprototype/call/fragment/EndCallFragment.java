/*
 * Shows the finished call with the same audio and info components as the audio screen, seeded with
 * the final state and duration from the arguments. It has no controls and no call lookup, and
 * duration ticks are only stored by the base class.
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

public class EndCallFragment extends CallFragment {
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.call_end_fragment, container, false);
        RtuLog.d("dbgcalls", "EndCallFragment.onCreateView: state = " + getState().toString());
        mAudioComponent = new AudioComponent(root);
        mAudioInfoComponent = new AudioInfoComponent(root, getState(), getDuration());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each field is nulled before recycle, so no field keeps a released component.
        AudioComponent audioComponent = mAudioComponent;
        mAudioComponent = null;
        audioComponent.recycle();

        AudioInfoComponent audioInfoComponent = mAudioInfoComponent;
        mAudioInfoComponent = null;
        audioInfoComponent.recycle();
    }
}
