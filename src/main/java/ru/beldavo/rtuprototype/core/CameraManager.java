package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Local camera preview of the outgoing video call screen. The camera chosen here is also given to
 * the core as its video device, so the call goes on with the camera the user saw.
 */
@SuppressWarnings("deprecation")
public class CameraManager implements SurfaceHolder.Callback {

    private final SoftphoneManager mSoftphoneManager;
    private Camera mCamera;
    private int mCameraId = -1;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private SurfaceHolder.Callback mCallback;

    public CameraManager(SoftphoneManager softphoneManager) {
        mSoftphoneManager = softphoneManager;
    }

    /**
     * The preview shows in this view once its surface exists; the callback gets the view's
     * surface events too.
     */
    public synchronized void setSurfaceHolder(SurfaceView surface, SurfaceHolder.Callback callback) {
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
        }
        mSurfaceView = surface;
        mCallback = callback;
        mHolder = null;
        surface.getHolder().addCallback(this);
    }

    /**
     * Opens the camera (-1 or an unknown id: the front camera if there is one, else the first) and
     * starts its preview as soon as there is a surface. False when no camera can be opened.
     */
    public synchronized boolean setupVideoPreview(int cameraId) {
        releaseVideoPreview();
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            RtuLog.e("CameraManager: no camera");
            return false;
        }
        if (cameraId < 0 || cameraId >= count) {
            cameraId = findDefaultCamera(count);
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            RtuLog.e("CameraManager: cannot open camera " + cameraId, e);
            return false;
        }
        mCameraId = cameraId;
        if (mSoftphoneManager.getLC() != null) {
            mSoftphoneManager.getLC().setVideoDevice(cameraId);
        }
        startPreview();
        return true;
    }

    public synchronized void releaseVideoPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Moves the preview to the next camera. False when there is only one or it cannot be opened.
     */
    public synchronized boolean switchVideoPreviewCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return false;
        }
        return setupVideoPreview(((mCameraId < 0 ? 0 : mCameraId) + 1) % count);
    }

    public synchronized int getCurrentCameraId() {
        return mCameraId;
    }

    private int findDefaultCamera(int count) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            RtuLog.e("CameraManager: cannot start preview", e);
        }
    }

    /**
     * The rotation that shows the camera image upright on the current screen orientation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        WindowManager wm = (WindowManager) mSoftphoneManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            mHolder = holder;
            startPreview();
        }
        if (mCallback != null) {
            mCallback.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCallback != null) {
            mCallback.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
            mHolder = null;
        }
        if (mCallback != null) {
            mCallback.surfaceDestroyed(holder);
        }
    }
}
