/*
 * Connects the incoming-call glow pad to the current call. The accept-audio, accept-video and
 * decline gestures are passed straight to the call captured at construction.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.view.View;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.widget.NewGlowpadWidget;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class IncomingComponent implements CallComponent, NewGlowpadWidget.GlowpadListener {
	private final RtuClientCall mCall;
	
	private NewGlowpadWidget mGlowPad;

	public IncomingComponent(View base) {
        final Context context = base.getContext();
		mCall = SoftphoneManager.get(context).getCallManager().getCurrentCall();
		mGlowPad = (NewGlowpadWidget) base.findViewById(R.id.glowpad);
		// The video target appears only when video is available on this side and the remote side
		// offers video.
		mGlowPad.showVideoTarget(SoftphoneManager.get(base.getContext()).videoAvailable() && mCall.isVideoOnRemoteSide());
		
		mGlowPad.setListener(this);
		
	}

	@Override
	public void onUpdateDuration(int sec) {
		//do nothing
	}
	
	@Override
	public void acceptCallAudio() {
		mCall.acceptAudio();
	}

	@Override
	public void acceptCallVideo() {
		mCall.acceptVideo();
	}

	@Override
	public void declineCall() {
		mCall.declineCall();
	}

    /**
     * Detaches this listener from the glow pad, so later gestures no longer reach the call;
     * calling it again is harmless.
     */
    public void recycle() {
        if (mGlowPad != null) {
            mGlowPad.setListener(null);
        }
        mGlowPad = null;
    }
}
