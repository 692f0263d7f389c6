/*
 * Shows an ongoing video call whose controls hide themselves. After the base init, this fragment
 * adds a video component that reports touches back here and an info component that receives
 * duration ticks. HidePanelsTimer hides the controls 3000 ms after its latest start, and touches
 * and control clicks show the controls or restart the countdown.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.call.fragment.component.VideoCallFragmentListener;
import ru.beldavo.rtuprototype.call.fragment.component.VideoComponent;
import ru.beldavo.rtuprototype.call.fragment.component.VideoInfoComponent;
import ru.beldavo.rtuprototype.common.RtuLog;

public class VideoCallFragment extends BaseOngoingCallFragment implements VideoCallFragmentListener, ControlsComponent.EventListener {
    private VideoComponent mVideoComponent;
    private VideoInfoComponent mVideoInfoComponent;
    private HidePanelsTimer mHidePanelsTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = init(inflater, R.layout.call_video_fragment, container);
        RtuLog.d("dbgcalls", "VideoCallFragment.onCreateView: state = " + getState().toString());
        mVideoComponent = new VideoComponent(root, this);
        mVideoInfoComponent = new VideoInfoComponent(root, getDuration());
        // Registering here lets onControlClicked restart the hide timer and match the capture view
        // to the camera state.
        getControlsComponent().setListener(this);

        mHidePanelsTimer = new HidePanelsTimer();
        mHidePanelsTimer.startTimer();

        return root;
    }

    @Override
    public void onVideoTouchUpAction() {
        showPanels();
        mHidePanelsTimer.startTimer();
    }

    @Override
    public void onVideoTouchDownAction() {
        showPanels();
        // The timer stays stopped while a finger is down, so the panels cannot hide mid-touch. The
        // matching touch up restarts it.
        mHidePanelsTimer.stopTimer();
    }

    @Override
    public void onUpdateDuration(int duration) {
        if (mVideoInfoComponent != null) {
            mVideoInfoComponent.onUpdateDuration(duration);
        }
    }

    @Override
    public void onDetach() {
        // Teardown runs here in onDetach. It stops the timer so that no pending hide reaches the
        // controls afterwards.
        this.mVideoComponent.onDestroy();
        mHidePanelsTimer.stopTimer();
        mVideoInfoComponent.onDestroy();
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mVideoComponent.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mVideoComponent.onResume();
    }

    private void hidePanels() {
        getControlsComponent().hide();
    }

    private void showPanels() {
        getControlsComponent().show();
    }

    @Override
    public void onControlClicked(View clicked) {
        mHidePanelsTimer.startTimer();
        // After any control press, the capture preview is shown or hidden to match whether the
        // call's camera is currently enabled.
        if (getCurrentCall().getLinphoneCall().cameraEnabled()) {
            mVideoComponent.showCapture();
        } else {
            mVideoComponent.hideCapture();
        }
    }

    class HidePanelsTimer {
        Handler mHandler = new Handler();
        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                hidePanels();
            }
        };

        public HidePanelsTimer() {
        }

        /**
         * Removing the pending task first makes each start restart the countdown, so only one hide
         * runs, 3000 ms after the latest call.
         */
        public void startTimer() {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTask);
                mHandler.postDelayed(mTask, 3000);
            }
        }

        public void stopTimer() {
            mHandler.removeCallbacks(mTask);
        }
    }
}
