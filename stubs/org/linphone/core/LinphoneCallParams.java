// Stand-in for the Linphone Java API (org.linphone.core, app fork): the media parameters of a call.
package org.linphone.core;

public class LinphoneCallParams {
    private boolean mVideo;
    private boolean mTracked = true;
    private final PayloadType mVideoCodec;

    LinphoneCallParams(boolean video, PayloadType videoCodec) {
        mVideo = video;
        mVideoCodec = videoCodec;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams p = new LinphoneCallParams(mVideo, mVideoCodec);
        p.mTracked = mTracked;
        return p;
    }

    public boolean getVideoEnabled() { return mVideo; }
    public void setVideoEnabled(boolean video) { mVideo = video; }
    /** Fork: whether the call goes to the app's call log. */
    public void setTracked(boolean tracked) { mTracked = tracked; }
    public boolean getTracked() { return mTracked; }
    public VideoSize getReceivedVideoSize() { return new VideoSize(640, 480); }
    /** The first enabled video codec of the core when the params were made (null if none). */
    public PayloadType getUsedVideoCodec() { return mVideoCodec; }
}
