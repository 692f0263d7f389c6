/*
 * Binds a call's remote video surface and local camera preview surface to the softphone core, and
 * turns touches on them into zoom, camera switching and touch notifications. The constructor wires
 * an AndroidVideoWindowImpl whose callbacks attach the core's video and preview windows as the
 * surfaces appear and detach them as they go. The hosting screen is expected to forward its
 * lifecycle: onPause detaches the video window and pauses rendering, onResume reverses that, and
 * onDestroy releases the window object. showCapture and hideCapture toggle the preview together
 * with the camera-switch icon.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoComponent implements CallComponent {

	/**
	 * The call that was current when the component was built; camera switching and the received
	 * video size used for zoom are read from it.
	 */
	private final RtuClientCall mCurrentCall;
    private final SoftphoneManager mSoftphoneManager;

    private SurfaceView mVideoView;
    private SurfaceView mCaptureView;

    private AndroidVideoWindowImpl mAndroidVideoWindowImpl;

    private final ImageView mIvSwitchCamera;

    private VideoCallFragmentListener mListener;

    /**
     * A value of 1 means not zoomed; any other value counts as zoomed, so the next double tap
     * resets it.
     */
    private float mZoomFactor = 1.f;

    public VideoComponent(View root, VideoCallFragmentListener listener) {
        mListener = listener;

        mSoftphoneManager  = SoftphoneManager.get(root.getContext());
        mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();

        mVideoView = (SurfaceView) root.findViewById(R.id.videoSurface);
        mCaptureView = (SurfaceView) root.findViewById(R.id.videoCaptureSurface);
        // Push-buffer is the legacy surface type that camera preview needs on older Android
        // versions.
        mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mIvSwitchCamera = (ImageView) root.findViewById(R.id.ivSwitchCamera);

        // Z order has to be set before the surfaces are attached to the window, so this runs in
        // the constructor.
        fixZOrder(mVideoView, mCaptureView);

        // Separate detectors tell the two surfaces apart: only the preview's listener (true)
        // switches camera on a single tap.
        final GestureDetector videoGestureDetector = new GestureDetector(root.getContext(), new GestureListener(false));
        final GestureDetector captureGestureDetector = new GestureDetector(root.getContext(), new GestureListener(true));

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // onDown always returns true, so the detector claims the gesture and keeps
                // receiving the rest of its events.
                return videoGestureDetector.onTouchEvent(motionEvent);
            }
        });

        mCaptureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return captureGestureDetector.onTouchEvent(event);
            }
        });

        mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView, new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                // Remote video is drawn only once the core holds this window; the surface passed
                // in replaces the field.
                mSoftphoneManager.getLC().setVideoWindow(vw);
                mVideoView = surface;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                // The core may already be gone when the surface is torn down, hence the null check
                // here only.
                LinphoneCore lc = mSoftphoneManager.getLC();
                if (lc != null) {
                    lc.setVideoWindow(null);
                }
            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                mCaptureView = surface;
                mSoftphoneManager.getLC().setPreviewWindow(mCaptureView);
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                mSoftphoneManager.getLC().setPreviewWindow(null);
            }
        });
    }

    /**
     * Cycles to the next camera index and wraps round: with two cameras, device 1 becomes (1 + 1)
     * % 2 = 0. After the device is set, the call is refreshed through updateCallLight, and the
     * preview window is handed back to the core so it shows the new camera.
     */
    public void switchCamera() {
        try {
            int videoDeviceId = mSoftphoneManager.getLC().getVideoDevice();
            videoDeviceId = (videoDeviceId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            mSoftphoneManager.getLC().setVideoDevice(videoDeviceId);
            mCurrentCall.updateCallLight();
            if (mCaptureView != null) {
                mSoftphoneManager.getLC().setPreviewWindow(mCaptureView);
            }
        } catch (ArithmeticException e) {
            RtuLog.e("Cannot swtich camera : no camera");
        }
    }
    @Override
    public void onUpdateDuration(int duration) {
    }

    public void onDestroy() {
        mCaptureView = null;
        if (mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }
        if (mAndroidVideoWindowImpl != null) {
            mAndroidVideoWindowImpl.release();
            mAndroidVideoWindowImpl = null;
        }
    }

    public void onPause() {
        if (mAndroidVideoWindowImpl != null) {
            // Synchronizing on the window object, as onResume does, keeps detaching and attaching
            // the core's video window from overlapping.
            synchronized (mAndroidVideoWindowImpl) {
                mSoftphoneManager.getLC().setVideoWindow(null);
            }
        }
        // The rendering surface is expected to be a GLSurfaceView, so that its render thread
        // pauses along with the screen.
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onPause();
        }
    }

    public void onResume() {
        // Rendering restarts before the window is given back to the core, the reverse of the order
        // in onPause.
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onResume();
        }
        if (mAndroidVideoWindowImpl != null) {
            synchronized (mAndroidVideoWindowImpl) {
                mSoftphoneManager.getLC().setVideoWindow(mAndroidVideoWindowImpl);
            }
        }
    }

    public void showCapture() {
        // The preview and the camera-switch icon are always shown or hidden together; the check
        // skips redundant visibility changes.
        if (mCaptureView.getVisibility() != View.VISIBLE) {
            mCaptureView.setVisibility(View.VISIBLE);
            mIvSwitchCamera.setVisibility(View.VISIBLE);
        }

    }

    public void hideCapture() {
        if (mCaptureView.getVisibility() != View.GONE) {
            mCaptureView.setVisibility(View.GONE);
            mIvSwitchCamera.setVisibility(View.GONE);
        }
    }

    // Keeps the preview surface drawn above the remote video surface
    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * True for the local preview surface, false for the remote video.
         */
        private final boolean mMyVideo;

        public GestureListener(boolean myVideo) {
            mMyVideo = myVideo;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoom();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap on the preview switches camera before the tap is reported; a tap on the
            // remote video is only reported.
            if (mMyVideo) {
                switchCamera();
            }

            onVideoTouchUpAction();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            onVideoTouchUpAction();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            onVideoTouchDownAction();
            return true;
        }
    }

    private void onVideoTouchUpAction() {
        if (mListener != null) {
            mListener.onVideoTouchUpAction();
        }
    }

    private void onVideoTouchDownAction() {
        if (mListener != null) {
            mListener.onVideoTouchDownAction();
        }
    }

    private void zoom() {
        // The first double tap scales the picture to fill the view's aspect. For a 1080x1920 view
        // and a 640x480 stream, targetRatio is 1920/1080 ≈ 1.78, receivedRatio is 480/640 = 0.75,
        // and the factor is ≈ 2.37. If the ratios match, the factor stays 1, so the next tap
        // computes it again instead of resetting.
        if (mZoomFactor == 1.f) {
            LinphoneCallParams curParams = mCurrentCall.getLinphoneCall().getCurrentParamsCopy();
            VideoSize receivedSize = curParams.getReceivedVideoSize();
            float targetRatio = (float) mVideoView.getHeight() / mVideoView.getWidth();
            float receivedRatio = (float) receivedSize.height / receivedSize.width;
            mZoomFactor = targetRatio / receivedRatio;
        } else {
            resetZoom();
        }

        // Zooms about the picture's centre (0.5, 0.5); after a reset this passes factor 1.
        mSoftphoneManager.getCallManager().getCurrentCall().zoomVideo(mZoomFactor, 0.5f, 0.5f);
    }

    private void resetZoom() {
        mZoomFactor = 1.f;
    }

}
