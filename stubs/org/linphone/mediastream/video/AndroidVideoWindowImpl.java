// Stand-in for the Linphone mediastreamer Java API (org.linphone.mediastream.video): ties the remote-video
// and local-preview SurfaceViews to the core. It reports when each surface is ready or gone; a
// GLSurfaceView for the remote video gets a renderer that draws a black frame (no media here).
package org.linphone.mediastream.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidVideoWindowImpl {
    public static interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView mRendering, mPreview;
    private VideoWindowListener mListener;
    private final SurfaceHolder.Callback mRenderingCallback, mPreviewCallback;

    public AndroidVideoWindowImpl(SurfaceView rendering, SurfaceView preview, VideoWindowListener listener) {
        mRendering = rendering;
        mPreview = preview;
        mListener = listener;
        if (rendering instanceof GLSurfaceView) {
            ((GLSurfaceView) rendering).setRenderer(new GLSurfaceView.Renderer() {
                public void onSurfaceCreated(GL10 gl, EGLConfig config) { GLES20.glClearColor(0f, 0f, 0f, 1f); }
                public void onSurfaceChanged(GL10 gl, int width, int height) { GLES20.glViewport(0, 0, width, height); }
                // This renderer only clears the view to black. The Linphone renderer draws the
                // decoded remote frames through its native OpenGL ES display and puts the view in
                // render-when-dirty mode. This stub keeps GLSurfaceView's default continuous mode,
                // so it clears the view on every frame.
                public void onDrawFrame(GL10 gl) { GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); }
            });
        }
        mRenderingCallback = callback(true);
        mPreviewCallback = callback(false);
        rendering.getHolder().addCallback(mRenderingCallback);
        preview.getHolder().addCallback(mPreviewCallback);
    }

    private SurfaceHolder.Callback callback(final boolean rendering) {
        return new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) { }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VideoWindowListener l = mListener;
                if (l == null) return;
                if (rendering) l.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mRendering);
                else l.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mPreview);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                VideoWindowListener l = mListener;
                if (l == null) return;
                if (rendering) l.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
                else l.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
    }

    public void release() {
        mListener = null;
        mRendering.getHolder().removeCallback(mRenderingCallback);
        mPreview.getHolder().removeCallback(mPreviewCallback);
    }
}
