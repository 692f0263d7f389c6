/*
 * Shows the local camera preview while an outgoing video call is placed. onCreateView hands the
 * capture surface and this fragment, as surface callback, to the call manager, then builds info
 * and control components without keeping them. The preview starts on resume and stops on pause.
 * The switch-camera button asks the call manager to change camera, and surface size changes resize
 * the capture view.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.call.fragment.component.OutgoingVideoInfoComponent;
import ru.beldavo.rtuprototype.core.CallManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class OutgoingVideoCallFragment extends CallFragment implements View.OnClickListener, SurfaceHolder.Callback {
    private SurfaceView mCaptureSurface;
    private ImageView mIvSwitchCamera;
    private SoftphoneManager mSoftphoneManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.call_outgoing_video_fragment, container, false);
        mCaptureSurface = (SurfaceView) root.findViewById(R.id.videoCaptureSurface);
        mIvSwitchCamera = (ImageView) root.findViewById(R.id.ivSwitchCamera);
        mIvSwitchCamera.setOnClickListener(this);

        // Kept as a field because onPause, onResume and the camera button reach the call manager
        // through it after the view is built.
        mSoftphoneManager = SoftphoneManager.get(inflater.getContext());
        CallManager callManager = mSoftphoneManager.getCallManager();
        callManager.setVideoPreviewForOutgoing(mCaptureSurface, this);

        // Neither component is stored, so no later code in this fragment reaches them.
        new OutgoingVideoInfoComponent(root);
        new ControlsComponent(root, getState());
        return root;
    }

    public void onDestroyView() {
        super.onDestroyView();

        mCaptureSurface = null;
        mIvSwitchCamera = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();

        // Paired with the start in onResume, so the preview runs only while the fragment is
        // resumed.
        CallManager callManager = mSoftphoneManager.getCallManager();
        callManager.stopVideoPreviewForOutgoing();
    }

    public void onResume() {
        super.onResume();

        CallManager callManager = mSoftphoneManager.getCallManager();
        callManager.startVideoPreviewForOutgoing();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivSwitchCamera) {
            changeCameraId();
        }
    }

    private void changeCameraId() {
        CallManager callManager = mSoftphoneManager.getCallManager();
        callManager.switchVideoPreviewCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The field is nulled in onDestroyView, so a size change after that is ignored.
        if (mCaptureSurface != null) {
            ViewGroup.LayoutParams lp = mCaptureSurface.getLayoutParams();
            // The view takes the surface's new size. For example, a change to 640 by 480 makes the
            // view 640 wide and 480 tall.
            lp.height = height;
            lp.width = width;
            mCaptureSurface.setLayoutParams(lp);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
