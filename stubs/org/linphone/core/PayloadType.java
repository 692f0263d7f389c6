// Stand-in for the Linphone Java API (org.linphone.core): an audio or video codec of the in-process core,
// enabled or disabled through LinphoneCore.enablePayloadType.
package org.linphone.core;

public class PayloadType {
    private final String mMime;
    private final int mRate;
    private String mRecvFmtp;
    boolean mEnabled = true;

    PayloadType(String mime, int rate, String fmtp) {
        mMime = mime;
        mRate = rate;
        mRecvFmtp = fmtp;
    }

    public String getMime() { return mMime; }
    public int getRate() { return mRate; }
    public String getRecvFmtp() { return mRecvFmtp; }
    public void setRecvFmtp(String fmtp) { mRecvFmtp = fmtp; }
    /** The fmtp the remote side asked for: the stand-in's remote party mirrors ours, as it is now. */
    public String getSendFmtp() { return mRecvFmtp; }

    @Override
    public String toString() {
        return mMime + "/" + mRate + (mRecvFmtp != null ? " " + mRecvFmtp : "");
    }
}
